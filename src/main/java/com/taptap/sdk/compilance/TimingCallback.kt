package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.callback.TapTapCallback

/**
 * What the timing handler asks of the timing model on its thread.
 */
interface TimingCallback {
    /** One second less; true when the countdown has ended. */
    fun countDown(): Boolean

    /** One heartbeat; the callback gets false when the per-second countdown took over. */
    fun countTime(callback: TapTapCallback<Boolean>? = null)

    fun syncServerError()

    fun childTimeRunOut()

    fun unbind()
}
