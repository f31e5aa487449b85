/*
 * Reports a failed remote verification through onFail; only the cause's message is kept, so a null
 * message reads as cause=null.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException

internal fun notifyVerifyFailure(
    callback: TapTapCallback<IdentityVerifyState>,
    cause: Throwable,
) {
    callback.onFail(
        TapTapException(
            "verify remotely failed, cause=${cause.message}"
        )
    )
}
