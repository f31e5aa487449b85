/*
 * Reports one of three outcomes: onSuccess with the result, onFail with a TapTapException, or
 * onCancel, which does nothing unless overridden.
 */
package com.taptap.sdk.compilance.callback

import com.taptap.sdk.compilance.extensions.TapTapException

public interface TapTapCallback<RESULT> {

    /**
     * success callback.
     */
    public fun onSuccess(result: RESULT)

    /**
     * fail callback.
     */
    public fun onFail(exception: TapTapException)

    /**
     * cancel callback.
     */
    public fun onCancel() {}
}
