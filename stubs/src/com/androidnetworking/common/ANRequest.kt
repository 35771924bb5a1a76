// Stands in for Fast Android Networking's com.androidnetworking.common.ANRequest and its request builders:
// headers, query, form body and multipart parts; getAsJSONObject runs the call with okhttp on a background
// thread and delivers the JSONObject or the ANError on the main thread.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.net.URLConnection
import java.util.concurrent.Executors

class ANRequest private constructor(private val builder: Builder) {

    enum class Method { GET, POST, UPLOAD }

    class Builder(internal val url: String, internal val method: Method) {
        internal val headers = LinkedHashMap<String?, String?>()
        internal val queryParameters = LinkedHashMap<String?, String?>()
        internal val bodyParameters = LinkedHashMap<String?, String?>()
        internal val multipartParameters = LinkedHashMap<String?, String?>()
        internal val multipartFiles = LinkedHashMap<String?, File?>()
        /**
         * The priority is kept but nothing reads it, so every request starts as soon as the shared
         * cached pool takes it, whereas the library's own executor orders queued requests by their
         * priority.
         */
        internal var priority: Priority? = null

        fun addHeaders(headers: Map<out String?, String?>) = apply { this.headers.putAll(headers) }

        fun addQueryParameter(parameters: Map<out String?, String?>) = apply { queryParameters.putAll(parameters) }

        fun addBodyParameter(parameters: Map<out String?, String?>) = apply { bodyParameters.putAll(parameters) }

        fun addMultipartParameter(parameters: Map<out String?, String?>) = apply { multipartParameters.putAll(parameters) }

        fun addMultipartFile(files: Map<out String?, File?>) = apply { multipartFiles.putAll(files) }

        fun setPriority(priority: Priority) = apply { this.priority = priority }

        fun build() = ANRequest(this)
    }

    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        executor.execute {
            val delivery = try {
                client.newCall(toOkHttpRequest()).execute().use { response ->
                    val text = response.body()!!.string()
                    if (response.isSuccessful) {
                        val json = JSONObject(text)
                        Runnable { listener.onResponse(json) }
                    } else {
                        val error = ANError(text, response.code(), null)
                        Runnable { listener.onError(error) }
                    }
                }
            } catch (e: Exception) {
                // No reply, or a reply that is not a JSON object.
                val error = ANError(null, 0, e)
                // This error has no error detail, unlike the library, whose error detail names the
                // failure kind, such as a connection error or a parse error.
                Runnable { listener.onError(error) }
            }
            Handler(Looper.getMainLooper()).post(delivery)
        }
    }

    private fun toOkHttpRequest(): Request {
        val url = HttpUrl.get(builder.url).newBuilder()
        for ((name, value) in builder.queryParameters) {
            url.addQueryParameter(name!!, value)
        }
        val request = Request.Builder().url(url.build())
        for ((name, value) in builder.headers) {
            request.addHeader(name!!, value!!)
        }
        when (builder.method) {
            Method.GET -> request.get()
            Method.POST -> {
                val form = FormBody.Builder()
                for ((name, value) in builder.bodyParameters) {
                    form.add(name!!, value!!)
                }
                request.post(form.build())
            }
            Method.UPLOAD -> {
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                for ((name, value) in builder.multipartParameters) {
                    multipart.addFormDataPart(name!!, value!!)
                }
                for ((name, file) in builder.multipartFiles) {
                    val type = URLConnection.guessContentTypeFromName(file!!.name) ?: "application/octet-stream"
                    multipart.addFormDataPart(name!!, file.name, RequestBody.create(MediaType.parse(type), file))
                }
                request.post(multipart.build())
            }
        }
        return request.build()
    }

    private companion object {
        val client = OkHttpClient()
        val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "AndroidNetworking").apply { isDaemon = true } }
    }
}
