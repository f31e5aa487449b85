package com.taptap.sdk.compilance.internal

import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.http.toCall
import org.json.JSONException
import org.json.JSONObject

@PublishedApi
internal object TapComplianceApi {

    /**
     * Reified so toCall<T> keeps the result type at runtime. Caller headers are added before the
     * anti-addiction token header, and that token is sent as an empty string when no user is
     * signed in.
     */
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
                // A null body is sent as an empty JSON object. A body that is not a JSON object
                // throws JSONException out of this call.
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
