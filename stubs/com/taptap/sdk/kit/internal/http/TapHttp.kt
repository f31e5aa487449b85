// Stand-in for the SDK kit's HTTP client (outside code that can't be had here). Requests are real
// (HttpURLConnection) against https://<domain>, unless the system property kit.http.baseUrl points
// them elsewhere, e.g. at a server on this machine (http://127.0.0.1:PORT).
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.compilance.internal.getAuthorization
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

const val BASE_URL_PROPERTY = "kit.http.baseUrl"

class TapHttp private constructor(
    private val domain: String,
    internal val authorization: Boolean,
    internal val connectTimeout: Long,
    internal val readTimeout: Long,
) {
    internal val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotEmpty() } ?: "https://$domain"

    fun get(path: String) = TapHttpRequest(this, "GET", path)

    fun postJson(path: String) = TapHttpRequest(this, "POST", path)

    class Builder internal constructor() {
        private var domain = ""
        private var authorization = false
        private var connectTimeout = 10_000L
        private var readTimeout = 10_000L

        fun enableAuthorization() = apply { authorization = true }
        fun connectTimeout(millis: Long) = apply { connectTimeout = millis }
        fun readTimeout(millis: Long) = apply { readTimeout = millis }
        // HttpURLConnection has no write timeout; the read timeout covers the answer.
        fun writeTimeout(millis: Long) = apply { }
        fun domain(domain: String) = apply { this.domain = domain }
        fun build() = TapHttp(domain, authorization, connectTimeout, readTimeout)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(module: String, version: String) = Builder()
    }
}

class TapHttpRequest internal constructor(private val http: TapHttp, private val method: String, private val path: String) {
    private val queries = LinkedHashMap<String, String>()
    private val headers = LinkedHashMap<String, String>()
    private var body: JSONObject? = null
    val backoffHandler = TapHttpBackoffHandler()

    fun addQuery(key: String, value: String) = apply { queries[key] = value }

    fun addHeader(key: String, value: String) = apply { headers[key] = value }

    fun addBody(json: JSONObject) = apply { body = json }

    private fun url(): String {
        val query = queries.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return http.baseUrl.trimEnd('/') + "/" + path.trimStart('/') + if (query.isEmpty()) "" else "?$query"
    }

    /** Sends the request and answers the HTTP status with the body text. */
    internal fun execute(): Pair<Int, String> {
        val url = url()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = http.connectTimeout.toInt()
            connection.readTimeout = http.readTimeout.toInt()
            connection.setRequestProperty("X-TAP-Game-User-Id", TapTapKit.gameUserId)
            headers.forEach { connection.setRequestProperty(it.key, it.value) }
            // Unsigned requests of an authorizing client carry the current login's MAC token.
            if (http.authorization && !headers.containsKey("Authorization")) {
                TapTapLogin.currentAccessToken?.let { token ->
                    getAuthorization(url, method, token.kid, token.macKey)?.let {
                        connection.setRequestProperty("Authorization", it)
                    }
                }
            }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}

/** Delays between the attempts of a request that could not connect: a bounded few. */
class TapHttpBackoffHandler(private val delaysMillis: List<Long> = listOf(200L, 400L)) {
    fun delayFor(retry: Int): Long? = delaysMillis.getOrNull(retry)
}

object TapTime {
    // Server time minus local time, learned from every answer.
    @Volatile
    var offsetMillis: Long = 0L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offsetMillis
}

@Serializable
data class TapHttpError(val code: Int = 0, val error: String = "", val msg: String = "")

open class TapHttpException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class ServerError(val statusCode: Int, val error: TapHttpError) :
        TapHttpException("server error $statusCode: ${error.error} ${error.msg}")
}

inline fun <reified T : Any> TapHttpRequest.toCall(): TapHttpCall<T> = TapHttpCall(
    this,
    TapHttpParser.SdkDefaultParser { data ->
        data?.let { TapJson.json.decodeFromJsonElement(TapJson.json.serializersModule.serializer<T>(), it) }
    },
    TapHttpRetry.SdkDefault(backoffHandler)
)
