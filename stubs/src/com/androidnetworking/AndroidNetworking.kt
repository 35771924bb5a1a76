// Stands in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking):
// the entry points get / post / upload, with the HTTP work done by okhttp.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {

    @JvmStatic
    fun get(url: String) = ANRequest.Builder(url, ANRequest.Method.GET)

    @JvmStatic
    fun post(url: String) = ANRequest.Builder(url, ANRequest.Method.POST)

    @JvmStatic
    fun upload(url: String) = ANRequest.Builder(url, ANRequest.Method.UPLOAD)
}
