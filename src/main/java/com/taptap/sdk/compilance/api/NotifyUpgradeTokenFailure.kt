/*
 * Reports a failed token upgrade through onFail with a TapTapException that keeps only the cause's
 * message text, not the throwable itself.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException

internal fun notifyUpgradeTokenFailure(
    callback: TapTapCallback<IdentityVerifyState>,
    cause: Throwable,
) {
    callback.onFail(
        TapTapException(
            "upgrade token failed, cause=${cause.message}"
        )
    )
}
