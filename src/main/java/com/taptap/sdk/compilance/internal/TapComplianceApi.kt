/*
 * Sends compliance HTTP requests and builds MAC authorization headers. get and post build a
 * request on the shared, lazily created netApi client. They add the caller's query and header
 * entries, add test_mode in test environments, attach the current user's anti-addiction token (or
 * an empty value when there is no user), then enqueue the call and return a Result.
 * getAuthorization signs a newline-joined string of timestamp, nonce, method, path, host and port
 * with HMAC-SHA1 through signMac. complianceScope gives callers a coroutine scope backed by one
 * dedicated thread.
 */
package com.taptap.sdk.compilance.internal

import android.util.Base64
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.http.toCall
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.json.JSONException
import org.json.JSONObject

@PublishedApi
internal object TapComplianceApi {

    suspend inline fun <reified T : Any> get(
        path: String,
        queryMap: Map<String, String> = mutableMapOf(),
        headerMap: Map<String, String> = mutableMapOf()
    ): Result<T> = netApi.get(path)
        .apply {
            queryMap.forEach { entity ->
                addQuery(entity.key, entity.value)
            }
            headerMap.forEach { entity ->
                addHeader(entity.key, entity.value)
            }
            // Added after the caller's queries, so in test environments test_mode is sent even if
            // queryMap also supplies it.
            if (TapComplianceInternal.isTestEnvironment()) {
                addQuery("test_mode", "1")
            }
        }
        .addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken.orEmpty())
        .toCall<T>()
        .enqueueResult()

    @Throws(JSONException::class)
    suspend inline fun <reified T : Any> post(
        path: String,
        queryMap: Map<String, String> = mutableMapOf(),
        body: String? = null
    ): Result<T> {
        return netApi.postJson(path)
            .apply {
                queryMap.forEach { entity ->
                    addQuery(entity.key, entity.value)
                }
            }
            .let {
                // A null body sends an empty JSON object. A non-null body must parse as JSON, or
                // JSONException is thrown before any request is made.
                val bodyJson = if (body != null) JSONObject(body) else JSONObject()
                if (TapComplianceInternal.isTestEnvironment()) {
                    it.addQuery("test_mode", "1")
                }
                it.addBody(bodyJson)
                logInfo("TapComplianceApi post: body=$bodyJson")
                it
            }
            .addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken.orEmpty())
            .toCall<T>()
            .enqueueResult()
    }

}

private const val HOST_CN = "tapsdk.tapapis.cn"
private const val HOST_IO = "tapsdk.tapapis.com"
private const val HOST_RND_CN = "tapsdk.api.xdrnd.cn"
private const val HOST_RND_IO = "tapsdk.api.xdrnd.com"

@PublishedApi
internal val netApi: TapHttp by lazy {
    TapHttp.newBuilder(
        "TapCompliance", "4.5.0"
    )
        .enableAuthorization()
        .connectTimeout(10 * 1000L)
        .readTimeout(5 * 1000L)
        .writeTimeout(5 * 1000L)
        .domain(getHost())
        .build()
}

@PublishedApi
internal val complianceScope by lazy {
    // Every coroutine dispatched through this scope runs on the single thread named
    // tap_compliance.
    Executors.newSingleThreadExecutor {
        Thread(it, "tap_compliance")
    }.asCoroutineDispatcher().let {
        CoroutineScope(it)
    }
}


@PublishedApi
internal fun getHost(): String {
    // regionType 1 picks the .com hosts and any other value picks the .cn hosts. RND then swaps in
    // the xdrnd host for that region.
    return if (TapComplianceInternal.regionType == 1) {
        if (TapTapKit.isRND()) HOST_RND_IO else HOST_IO
    } else {
        if (TapTapKit.isRND()) HOST_RND_CN else HOST_CN
    }
}

fun getAuthorization(
    urlString: String,
    method: String,
    kid: String,
    macKey: String
): String? {
    try {
        val url = URL(urlString)
        val timestamp = getTime()
        val nonce = getRandomString(5)
        val requestHost = url.host
        val fullRequestPath = urlString.substring(urlString.indexOf(requestHost) + requestHost.length)
        // The port comes from the scheme alone, not from any port written in the URL.
        val requestPort = if (urlString.startsWith("https")) "443" else "80"
        // MAC token base string: ts, nonce, method, path, host, port, empty ext
        val baseString = "$timestamp\n$nonce\n$method\n$fullRequestPath\n$requestHost\n$requestPort\n\n"
        // Fails with IllegalArgumentException, which the MalformedURLException handler does not
        // catch, so it reaches the caller.
        require(!(requestHost.isEmpty() || fullRequestPath.isEmpty())) {
            "Cannot parse url $urlString"
        }
        val mac = signMac(baseString, macKey)
        val authParams = mapOf(
            Pair("id", kid),
            Pair("ts", timestamp),
            Pair("nonce", nonce),
            Pair("mac", mac),
        )
        // mapOf keeps insertion order, giving MAC id="…",ts="…",nonce="…",mac="…" with each value
        // quoted.
        return "MAC " + authParams.entries.joinToString(",") {
            "${it.key}=\"${it.value}\""
        }
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        // A URL that cannot be parsed yields null instead of a header.
        return null
    }
}

fun getRandomString(length: Int): String {
    val str = "abcdefghijklmnopqrstuvwxyz0123456789"
    val random = Random()
    val sb = StringBuilder()
    for (i in 0 until length) {
        // nextInt(36) returns 0 to 35, one index for each character of the 36-character alphabet.
        val number = random.nextInt(36)
        sb.append(str[number])
    }
    return sb.toString()
}

private fun getTime(): String {
    // Milliseconds become whole seconds, zero-padded to 10 digits; for example, 5000 ms gives
    // "0000000005".
    return String.format(Locale.US, "%010d", TapTime.currentTimeInMillis / 1000)
}

private fun signMac(signatureBaseString: String, key: String): String {
    try {
        logInfo("[mac token]: signature=$signatureBaseString")
        // The key's UTF-8 bytes form the HmacSHA1 key. The 20-byte digest encodes to 28 Base64
        // characters without line breaks.
        val secretKey = SecretKeySpec(key.toByteArray(charset = Charsets.UTF_8), "HmacSHA1")
        val mac = Mac.getInstance(secretKey.algorithm)
        mac.init(secretKey)
        val digest = mac.doFinal(signatureBaseString.toByteArray(charset = Charsets.UTF_8))
        val encoded = Base64.encode(digest, Base64.NO_WRAP)
        return String(encoded, Charsets.UTF_8)
    } catch (uee: UnsupportedEncodingException) {
        // Checked crypto and encoding exceptions are rethrown as unchecked ones, so callers of
        // getAuthorization see them as runtime failures.
        throw RuntimeException(uee)
    } catch (nsae: NoSuchAlgorithmException) {
        throw IllegalStateException(nsae)
    } catch (ike: InvalidKeyException) {
        throw IllegalStateException(ike)
    }
}
