// Stands in for Fast Android Networking's com.androidnetworking.interfaces.JSONObjectRequestListener.
// Java, as in the library: callers override onResponse with JSONObject and with JSONObject?, which only
// a Java parameter (platform type) accepts.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
