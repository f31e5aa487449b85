/*
 * Builds a suspend block that exchanges the cached legacy token for a new identity state. With no
 * cached token it fails without sending anything. Otherwise it posts the legacy token in the body,
 * with the bound user's token in a header. On success the legacy token is cleared for the current
 * user id before the callback is told. Every outcome reaches the callback on the main thread.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import org.json.JSONObject

internal fun IdentityVerifyApi.upgradeTokenBlock(
    callback: TapTapCallback<IdentityVerifyState>,
): suspend () -> Unit = {
    // Only a cached legacy v1 token can be upgraded; without one this fails at once and sends
    // nothing.
    val legacyToken = TapComplianceSettings.getCachedLegacyAccessToken().first
    if (legacyToken.isEmpty()) {
        // The failure is delivered on the main thread, as it is for a failed request.
        dispatchMain {
            notifyUpgradeTokenFailure(callback, TapTapException("no cached legacy token"))
        }
    } else {
        val param = netApi.postJson("/real-name/v1/anti-addiction-token-upgrade")
        // Test mode adds test_mode=1 to the query so the server treats the upgrade as a test.
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        // The body is the kotlinx JSON encoding of the request params, rewrapped as a JSONObject.
        param.addBody(JSONObject(TapJson.json.encodeToString(UpgradeTokenRequestParams(legacyToken))))
        // When no user is bound the header is sent with an empty value.
        val tokenParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: ""
        )
        // The default parser decodes the answer through upgradeTokenStateDecoder, and the default
        // retry uses the request's own backoff handler.
        TapHttpCall(
            tokenParam,
            TapHttpParser.SdkDefaultParser<IdentityVerifyState> { upgradeTokenStateDecoder(it) },
            TapHttpRetry.SdkDefault(tokenParam.backoffHandler),
        )
            .enqueueResult()
            .also { rv ->
                rv.onSuccess {
                    // The legacy token is spent once it has been upgraded.
                    TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.userId)
                    // The token is cleared before the success callback runs, so the callback
                    // already sees no legacy token.
                    dispatchMain {
                        notifyUpgradeTokenSuccess(callback, it)
                    }
                }
                rv.onFailure {
                    // A failure leaves the legacy token cached, so a later upgrade can use it
                    // again.
                    dispatchMain {
                        notifyUpgradeTokenFailure(callback, it)
                    }
                }
            }
    }
}
