/*
 * Fetches the current user's anti-addiction verification state and reports it to a callback on the
 * main thread. A GET request from netApi is flagged with test_mode in the test environment and
 * given the user's access token as a header. It then runs with the SDK default parser and retry
 * policy, and success and failure each go to their own notify function.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry

internal suspend fun requestIdentityVerifyInfoRemotely(
    callback: TapTapCallback<IdentityVerifyState>,
) {
    val param = netApi.get("/real-name/v1/anti-addiction-token")
    if (TapComplianceInternal.isTestEnvironment()) {
        param.addQuery("test_mode", "1")
    }
    // With no signed-in user the token header is still sent, with an empty value.
    val tokenParam = param.addHeader(
        "X-TAP-Anti-Addiction-Token",
        UserModel.currentUser?.accessToken ?: ""
    )
    TapHttpCall(
        tokenParam,
        TapHttpParser.SdkDefaultParser<IdentityVerifyState> { identityVerifyStateDecoder(it) },
        TapHttpRetry.SdkDefault(tokenParam.backoffHandler),
    )
        .enqueueResult()
        .also { rv ->
            rv.onSuccess {
                dispatchMain {
                    notifyVerifySuccess(callback, it)
                }
            }
            rv.onFailure {
                dispatchMain {
                    notifyVerifyFailure(callback, it)
                }
            }
        }
}
