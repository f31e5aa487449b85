/*
 * Fetches an anti-addiction token for a TapTap login. It checks the access token locally, signs
 * the request URL with the token's kid and MAC key, and adds a test-mode query and the current
 * user's anti-addiction token header. It then runs the call with the default parser and retry, and
 * delivers results on the main thread. An invalid_time server error calls getTokenWithTapToken
 * again while the shared tapAuthRequestRetryCount is above zero; any other failure resets that
 * counter to 1.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.getAuthorization
import com.taptap.sdk.compilance.internal.getHost
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.login.AccessToken

suspend fun IdentityVerifyApi.identityVerifyGetTokenWithTapToken(
    accessToken: AccessToken?,
    callback: TapTapCallback<IdentityVerifyState>
) {
    // A token that fails the local check is reported at once through the callback, and no request
    // is sent.
    if (!TapLoginModel.checkAccessTokenLocally(accessToken)) {
        callback.onFail(
            TapTapException("no valid access token found")
        )
        return
    }
    // The signature covers the full URL, including host and client_id, so it must match the path
    // requested below. A null token or a null authorization leaves the map empty, and then no
    // Authorization header is added.
    val headers: Map<String, String> = accessToken?.let { token ->
        getAuthorization(
            "https://${getHost()}/real-name/v1/anti-addiction-token-taptap" +
                "?client_id=${TapComplianceInternal.clientId}",
            "GET",
            token.kid,
            token.macKey
        )?.let { authorization -> mapOf("Authorization" to authorization) }
    } ?: mutableMapOf()
    val param = netApi.get("/real-name/v1/anti-addiction-token-taptap")
    for ((key, value) in headers) {
        param.addHeader(key, value)
    }
    if (TapComplianceInternal.isTestEnvironment()) {
        param.addQuery("test_mode", "1")
    }
    val request = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
    TapHttpCall(
        request,
        TapHttpParser.SdkDefaultParser<IdentityVerifyState> { identityVerifyStateParser(it) },
        TapHttpRetry.SdkDefault(request.backoffHandler)
    ).enqueueResult().apply {
        onSuccess {
            dispatchMain { callback.onSuccess(it) }
        }
        onFailure {
            // A rejected request signature timestamp is retried while retries remain
            if (it is TapHttpException.ServerError &&
                it.error.error == "invalid_time" &&
                tapAuthRequestRetryCount > 0
            ) {
                // The counter is shared state, so each retry uses up one attempt; once it reaches
                // zero, a later invalid_time error falls through to the failure path below.
                tapAuthRequestRetryCount--
                getTokenWithTapToken(accessToken, callback)
                return
            }
            tapAuthRequestRetryCount = 1
            dispatchMain { callback.onFail(TapTapException(it.message ?: "")) }
        }
    }
}
