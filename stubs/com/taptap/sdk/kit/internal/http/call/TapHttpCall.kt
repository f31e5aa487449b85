// Stand-in for the SDK kit's HTTP call (outside code that can't be had here): sends the request on
// the IO dispatcher, reads the answer envelope {"success":..,"now":..,"data":{..}}, keeps TapTime in
// step with the server, and hands `data` to the parser. A non-2xx answer is a ServerError.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class TapHttpCall<T : Any>(
    private val request: TapHttpRequest,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) {
        var retries = 0
        var result = send()
        while (true) {
            val wait = result.exceptionOrNull()?.let { retry.retryDelay(it, retries++) } ?: break
            delay(wait)
            result = send()
        }
        result
    }

    private fun send(): Result<T> =
        runCatching { request.execute() }.mapCatching { (status, text) -> read(status, text) }

    private fun read(status: Int, text: String): T {
        val envelope = TapJson.json.parseToJsonElement(text).jsonObject
        envelope["now"]?.jsonPrimitive?.longOrNull?.let { TapTime.offsetMillis = it - System.currentTimeMillis() }
        val data = envelope["data"] as? JsonObject
        if (status !in 200..299) {
            val error = data?.let { TapJson.json.decodeFromJsonElement<TapHttpError>(it) } ?: TapHttpError(status)
            throw TapHttpException.ServerError(status, error)
        }
        return parser.parse(data) ?: throw TapHttpException("no data in answer")
    }
}
