package com.taptap.sdk.compilance.internal

import android.util.Base64
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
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
    // One thread, so everything launched in this scope runs in order and never in parallel.
    Executors.newSingleThreadExecutor {
        Thread(it, "tap_compliance")
    }.asCoroutineDispatcher().let {
        CoroutineScope(it)
    }
}


@PublishedApi
internal fun getHost(): String {
    // Region type 1 selects the .com hosts, and any other value selects the .cn ones.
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
        val requestPort = if (urlString.startsWith("https")) "443" else "80"
        // MAC token base string: ts, nonce, method, path, host, port, empty ext
        val baseString = "$timestamp\n$nonce\n$method\n$fullRequestPath\n$requestHost\n$requestPort\n\n"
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
        // mapOf keeps insertion order, giving MAC id="..",ts="..",nonce="..",mac="..".
        return "MAC " + authParams.entries.joinToString(",") {
            "${it.key}=\"${it.value}\""
        }
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        return null
    }
}

fun getRandomString(length: Int): String {
    val str = "abcdefghijklmnopqrstuvwxyz0123456789"
    val random = Random()
    val sb = StringBuilder()
    for (i in 0 until length) {
        val number = random.nextInt(36)
        sb.append(str[number])
    }
    return sb.toString()
}

private fun getTime(): String {
    // Whole seconds, zero-padded to ten digits: 1700000000123 ms gives "1700000000".
    return String.format(Locale.US, "%010d", TapTime.currentTimeInMillis / 1000)
}

private fun signMac(signatureBaseString: String, key: String): String {
    try {
        logInfo("[mac token]: signature=$signatureBaseString")
        // HMAC-SHA1 over the UTF-8 base string, Base64-encoded without line breaks.
        val secretKey = SecretKeySpec(key.toByteArray(charset = Charsets.UTF_8), "HmacSHA1")
        val mac = Mac.getInstance(secretKey.algorithm)
        mac.init(secretKey)
        val digest = mac.doFinal(signatureBaseString.toByteArray(charset = Charsets.UTF_8))
        val encoded = Base64.encode(digest, Base64.NO_WRAP)
        return String(encoded, Charsets.UTF_8)
    } catch (uee: UnsupportedEncodingException) {
        throw RuntimeException(uee)
    } catch (nsae: NoSuchAlgorithmException) {
        throw IllegalStateException(nsae)
    } catch (ike: InvalidKeyException) {
        throw IllegalStateException(ike)
    }
}
