package com.taptap.sdk.compilance.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException

/**
 * Runs the timing model's messages on the timing thread: a heartbeat every interval seconds, and
 * a per-second countdown once the heartbeat hands over to it.
 */
internal class TimingHandler(
    looper: Looper,
    private val interval: Int,
    private val callback: TimingCallback
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MESSAGE_COUNT_TIME -> callback.countTime(object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    // false: the countdown took over.
                    if (result) sendEmptyMessageDelayed(MESSAGE_COUNT_TIME, interval * 1000L)
                }

                override fun onFail(exception: TapTapException) {
                    sendEmptyMessageDelayed(MESSAGE_COUNT_TIME, interval * 1000L)
                    sendEmptyMessage(MESSAGE_UPLOAD_FAILED)
                }
            })

            MESSAGE_COUNT_DOWN -> if (!callback.countDown()) {
                sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNT_DOWN_PERIOD)
            }

            MESSAGE_CHILD_TIME_RUN_OUT -> callback.childTimeRunOut()
            MESSAGE_EXIT -> callback.unbind()
            MESSAGE_UPLOAD_FAILED -> callback.syncServerError()
        }
    }
}
