// Stands in for Fast Android Networking's com.androidnetworking.error.ANError: errorBody is the server's
// reply text for a non-2xx status (null when no reply came), errorCode the status (0 when none).
package com.androidnetworking.error

class ANError(val errorBody: String?, val errorCode: Int, cause: Throwable?) : Exception(cause)
