/*
 * IdentityVerifyApi starts each compliance request in the background through runAsync and reports
 * results through a TapTapCallback. Most methods hand off to top-level functions in this package.
 * checkPlay builds its own heartbeat request: it serializes the current session id, posts it with
 * the current user's anti-addiction token, and parses the reply into a CheckPlayResult.
 * Token-expiry failures become a compliance message instead of a callback failure.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compilance.constants.ComplianceMessage
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.coroutines.Job
import kotlinx.serialization.serializer
import org.json.JSONObject

object IdentityVerifyApi {

    /**
     * Volatile, so a value written on one thread is seen by coroutines reading it on other
     * threads.
     */
    @Volatile
    internal var tapAuthRequestRetryCount: Int = 1

    fun getTokenWithTapToken(
        token: AccessToken?,
        callback: TapTapCallback<IdentityVerifyState>,
    ) {
        // Unlike the other methods, this one drops the Job, so callers cannot cancel or join it.
        runAsync { identityVerifyGetTokenWithTapToken(token, callback) }
    }

    /**
     * upgradeTokenBlock(callback) runs at once to build the block; only that block runs inside
     * runAsync.
     */
    fun upgradeToken(
        callback: TapTapCallback<IdentityVerifyState>,
    ): Job = runAsync(upgradeTokenBlock(callback))

    fun checkPlay(
        callback: TapTapCallback<CheckPlayResult>,
    ): Job = runAsync {

        val body = HeartbeatRequestParams(sessionId = PlayLogModel.sessionId)
        // If serialization throws, jsonBody is null and the request is still sent with an empty
        // JSON object as its body.
        val jsonBody: String? = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer<HeartbeatRequestParams>(), body)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val request = netApi.postJson(path = "/anti-addiction/v1/heartbeat")
        val bodyJson = if (jsonBody != null) JSONObject(jsonBody) else JSONObject()
        // The test_mode=1 query is added only when the SDK reports a test environment.
        if (TapComplianceInternal.isTestEnvironment()) {
            request.addQuery("test_mode", "1")
        }
        request.addBody(bodyJson)
        logInfo("TapComplianceApi post: body=$bodyJson")
        // With no current user, the token header is still sent, with an empty value.
        val requestBuilder = request
            .addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        val result = TapHttpCall(
            request = requestBuilder,
            parser = TapHttpParser.SdkDefaultParser { jsonObject ->
                var data: CheckPlayResult? = null
                // A missing payload or a decode error makes the parser return null; the exception
                // is only logged.
                if (jsonObject != null) {
                    try {
                        val json = TapJson.json
                        data = json.decodeFromJsonElement(
                            json.serializersModule.serializer<CheckPlayResult?>(),
                            jsonObject
                        )
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                data
            },
            retry = TapHttpRetry.SdkDefault(requestBuilder.backoffHandler)
        ).enqueueResult()
        result.onSuccess {
            callback.onSuccess(it)
        }.onFailure {
            // On token expiry, only the TOKEN_EXPIRED message is raised, and the caller's callback
            // gets neither success nor failure.
            if (it.isTokenExpired()) {
                TapComplianceInternal.notifyMessageInternal(ComplianceMessage.TOKEN_EXPIRED)
            } else {
                callback.onFail(TapTapException(message = "checkPlay failed, cause=${it.message}"))
            }
        }
    }

    /**
     * The fully qualified name targets the top-level function; the bare name would resolve to this
     * member and call itself again.
     */
    fun requestIdentityVerifyInfoRemotely(
        callback: TapTapCallback<IdentityVerifyState>
    ): Job = runAsync { com.taptap.sdk.compilance.api.requestIdentityVerifyInfoRemotely(callback) }

    fun requestIdentityVerifyInfoManually(
        name: String,
        idCard: String,
        callback: TapTapCallback<IdentityVerifyState>? = null
    ): Job = runAsync { requestIdentityVerifyInfoManuallyCall(name, idCard, callback) }
}
