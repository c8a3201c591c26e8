/*
 * Sends HTTP requests off the main thread and hands the results back to a caller's callback, and
 * also offers small helpers for random numbers, HMAC-SHA256 hex signing and checking whether a
 * package is installed. post wraps its arguments in HttpRequestParams and runs HttpRequestTask.
 * That task calls sendRequest in the background, then logs the result and calls the callback in
 * onPostExecute. A single shared client is built lazily through InstanceHolder, and initialize
 * records the application context once.
 */
package com.pingplusplus.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.io.UnsupportedEncodingException
import java.util.Random
import java.util.Scanner
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class PingppHttpClient {

    /**
     * init is skipped for a null context. This happens when the singleton is first built before
     * initialize has stored appContext.
     */
    constructor(context: Context?) {
        if (context != null) {
            init(context)
        }
    }

    fun init(context: Context?) {}

    val nullCode: String
        get() = "00_NULL"

    /**
     * Returns at once. The response arrives later through callback. No callback is made when
     * sendRequest returns null.
     */
    fun post(url: String?, data: Any?, headers: MutableMap<String, String>?, callback: HttpCallback? = null) {
        HttpRequestTask().execute(HttpRequestParams(url, data, "POST", headers, callback))
    }

    inner class HttpRequestParams(val url: String?, val body: Any?, val method: String, val headers: Map<String, String>?, val callback: HttpCallback?)

    /**
     * The JVM initializes this holder only on the first read of instance. The client is therefore
     * created once, with whatever appContext holds at that moment.
     */
    private object InstanceHolder {
        val instance = PingppHttpClient(appContext)
    }

    companion object {
        private var appContext: Context? = null
        val instance: PingppHttpClient
            get() = InstanceHolder.instance

        /**
         * Returns a value in [min, max), and max must exceed min. For example, randomInt(3, 7)
         * calls nextInt(4), which gives 0..3, and adding 3 gives 3..6.
         */
        fun randomInt(min: Int, max: Int): Int {
            val rand = Random()
            return rand.nextInt(max - min) + min
        }

        /**
         * Returns null if the URL is malformed, the connection can't be opened, or I/O fails
         * during the exchange. Any status code that is read, including a non-2xx one, comes back
         * as a response.
         */
        fun sendRequest(httpRequestParams: HttpRequestParams): HttpResponse? {
            val urlString = httpRequestParams.url
            val body = httpRequestParams.body
            val method = httpRequestParams.method
            val headers = httpRequestParams.headers

            val url: URL
            try {
                url = URL(urlString)
            } catch (e: MalformedURLException) {
                PingppLog.w(e)
                return null
            }

            val connection: HttpURLConnection
            try {
                connection = if (url.protocol == "https") {
                    url.openConnection() as HttpsURLConnection
                } else {
                    url.openConnection() as HttpURLConnection
                }
            } catch (e: IOException) {
                PingppLog.w(e)
                return null
            }

            // Both timeouts are in milliseconds, so connecting and each read may take 5 seconds.
            connection.connectTimeout = 5000 // 5 s
            connection.readTimeout = 5000
            connection.useCaches = false

            for ((key, value) in headers!!) {
                connection.setRequestProperty(key, value)
            }

            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }

            try {
                connection.requestMethod = method

                // Only POST sends a body. Content-Type is set after the caller's headers, so it
                // replaces any Content-Type the caller supplied.
                if (method == "POST") {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                    // A String is sent as it is, a Map becomes a JSON object and a List becomes a
                    // JSON array. Null or any other type is sent as an empty JSON object.
                    val payload: String = when (body) {
                        is String -> body
                        is Map<*, *> -> JSONObject(body).toString()
                        is List<*> -> JSONArray(body as Collection<Any>).toString()
                        else -> "{}"
                    }

                    // use closes the output stream after writing, even if the write throws.
                    connection.outputStream.use { outputStream ->
                        outputStream.write(payload.toByteArray(Charset.forName("UTF-8")))
                    }
                }

                val responseCode = connection.responseCode
                // Reading inputStream throws for error status codes, so non-2xx bodies come from
                // errorStream, which is null when the error has no body.
                val inputStream: InputStream? = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val responseBody = if (inputStream == null) "" else readStream(inputStream)
                val responseHeaders = connection.headerFields

                return HttpResponse(responseCode, responseBody, responseHeaders, httpRequestParams.callback)
            } catch (e: IOException) {
                PingppLog.w(e)
            } finally {
                // Runs on both the return path and the exception path. The body has already been
                // copied into a String by this point.
                connection.disconnect()
            }
            return null
        }

        /**
         * instance is read before appContext is set, so on the first call the constructor sees
         * null and the init call here does the work. Later calls leave the stored context
         * unchanged.
         */
        fun initialize(context: Context): PingppHttpClient {
            val client = instance
            if (appContext == null) {
                appContext = context.applicationContext
                client.init(appContext)
            }
            return client
        }

        private fun readStream(stream: InputStream): String {
            // "\\A" matches only at the start of input, so next() returns the whole stream as one
            // token; an empty stream has none and gives "".
            return Scanner(stream, "UTF-8").useDelimiter("\\A").let { if (it.hasNext()) it.next() else "" }.also {
                // Closes the stream once the text has been taken, whether or not anything was
                // read.
                stream.close()
            }
        }

        @Throws(InvalidKeyException::class)
        fun signHmacSha256(inStr: String): String? {
            return try {
                val keyBytes = "HMAC_SECRET_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
                val secretKeySpec = SecretKeySpec(keyBytes, "HmacSHA256")
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(secretKeySpec)
                val hmacBytes = mac.doFinal(inStr.toByteArray(Charsets.UTF_8))

                val sb = StringBuilder()
                // Masking with 0xFF turns each signed byte into 0..255. Values below 16 get a
                // leading zero, so every byte gives two hex digits: -1 becomes "ff" and 10 becomes
                // "0a". A 32-byte MAC yields 64 characters.
                for (b in hmacBytes) {
                    val hex = b.toInt() and 0xFF
                    if (hex < 16) sb.append("0")
                    sb.append(Integer.toHexString(hex))
                }
                sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                PingppLog.w(e)
                null
            } catch (e: UnsupportedEncodingException) {
                PingppLog.w(e)
                null
            }
        }

        /**
         * An unknown package name is caught and logged, and the method returns false instead of
         * throwing.
         */
        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            val packageInfo = try {
                context.packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                PingppLog.w(e)
                null
            }
            return packageInfo != null
        }

        private class HttpRequestTask : AsyncTask<HttpRequestParams, Void, HttpResponse?>() {
            override fun doInBackground(vararg params: HttpRequestParams): HttpResponse? {
                // Only the first parameter is used. post always passes exactly one.
                val httpRequestParams = params[0]
                return sendRequest(httpRequestParams)
            }

            /**
             * Runs on the main thread, so the callback can touch UI state.
             */
            override fun onPostExecute(httpResponse: HttpResponse?) {
                if (httpResponse != null) {
                    PingppLog.i("status code: " + httpResponse.statusCode)
                    PingppLog.i(httpResponse.body)
                    httpResponse.callback?.onResponse(httpResponse)
                } else {
                    PingppLog.d("response is null")
                }
            }
        }
    }
}
