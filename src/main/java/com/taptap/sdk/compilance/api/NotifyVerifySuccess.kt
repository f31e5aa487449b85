/*
 * Forwards a decoded verification state unchanged to onSuccess; the remote request calls it on the
 * main thread.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.callback.TapTapCallback

internal fun notifyVerifySuccess(
    callback: TapTapCallback<IdentityVerifyState>,
    state: IdentityVerifyState,
) {
    callback.onSuccess(state)
}
