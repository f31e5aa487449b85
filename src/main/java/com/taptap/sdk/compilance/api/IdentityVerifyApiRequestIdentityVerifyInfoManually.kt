/*
 * Submits a name and ID card number for manual identity verification as a JSON POST. The request
 * is marked test mode in the test environment and carries the current user's anti-addiction token
 * header. The response is parsed into an IdentityVerifyState and delivered on the main thread;
 * with a null callback the result is dropped.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.serializer
import org.json.JSONObject

internal suspend fun IdentityVerifyApi.requestIdentityVerifyInfoManuallyCall(
    name: String,
    idCard: String,
    callback: TapTapCallback<IdentityVerifyState>?
) {
    val bodyParams = IdentityVerifyRequestParams(name, idCard)
    // If serialization throws, the error is logged and body stays null, so an empty JSON object is
    // posted instead of the call failing here.
    val body: String? = try {
        val json = TapJson.json
        json.encodeToString(json.serializersModule.serializer<IdentityVerifyRequestParams>(), bodyParams)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
    val param = netApi.postJson("/real-name/v1/anti-addiction-token-manual")
    val jsonBody = if (body != null) JSONObject(body) else JSONObject()
    if (TapComplianceInternal.isTestEnvironment()) {
        param.addQuery("test_mode", "1")
    }
    param.addBody(jsonBody)
    logInfo("TapComplianceApi post")
    // When no user is logged in, the header is still sent, with an empty string as its value.
    val request = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
    TapHttpCall(
        request,
        TapHttpParser.SdkDefaultParser<IdentityVerifyState> { identityVerifyStateParser(it) },
        TapHttpRetry.SdkDefault(request.backoffHandler)
    ).enqueueResult().apply {
        onSuccess {
            dispatchMain { callback?.onSuccess(it) }
        }
        onFailure {
            // Failures are wrapped with a requestIdentityVerifyInfo prefix and the underlying
            // message, which reads "null" when the exception has no message.
            dispatchMain { callback?.onFail(TapTapException("requestIdentityVerifyInfo, cause=" + it.message)) }
        }
    }
}
