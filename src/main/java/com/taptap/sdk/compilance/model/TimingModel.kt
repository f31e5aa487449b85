/*
 * Tracks the current user's remaining play time on a background handler thread and reports
 * compliance messages when it runs out or the server sync fails. bind starts a HandlerThread whose
 * TimingHandler drives timingCallback through the message codes defined below, and unbind tears it
 * down. syncTime sends the play log to the server, or checks it locally, and resets the user's
 * remaining time from the result. On an exception it posts MESSAGE_EXIT or MESSAGE_UPLOAD_FAILED
 * back to the handler. handler, handlerThread and isTiming are shared state that only bind and
 * unbind replace.
 */
package com.taptap.sdk.compilance.model

import android.os.HandlerThread
import android.os.Process
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.constants.ComplianceMessage
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.LOGGER_TAG
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import kotlinx.coroutines.Job

object TimingModel {

    /**
     * Passed to TimingHandler at bind and used in countTime as the upper bound for switching to
     * the per-tick countdown; a change only reaches the handler on the next bind.
     */
    var timingInterval = HEARTBEAT_INTERVAL

    /**
     * The JvmName gives Java callers an isTiming() getter instead of getIsTiming().
     */
    @get:JvmName("isTiming")
    var isTiming: Boolean = false

    /**
     * Both are null whenever timing is unbound, so every handler?.apply block silently does
     * nothing after unbind.
     */
    private var handler: TimingHandler? = null
    private var handlerThread: HandlerThread? = null

    // Reacts to the timing handler's events for the current user
    private val timingCallback = object : TimingCallback {
        // Returns false while time remains after the update and true otherwise, including when
        // there is no user. Reaching zero also posts MESSAGE_CHILD_TIME_RUN_OUT so the server can
        // confirm the expiry.
        override fun countDown(): Boolean {
            if (UserModel.currentUser == null) {
                return true
            }
            UserModel.currentUser?.updateRemainTime(1)
            val currentRemainTime = UserModel.currentUser?.remainTime ?: 0
            if (currentRemainTime > 0) {
                return false
            }
            handler?.apply {
                sendMessage(
                    obtainMessage().also {
                        it.what = MESSAGE_CHILD_TIME_RUN_OUT
                    }
                )
            }
            return true
        }



        // Syncs, then picks a mode. With timingInterval 120, a remainTime of 90 schedules
        // MESSAGE_COUNT_DOWN after COUNT_DOWN_PERIOD and reports false. A remainTime of 0 raises
        // PERIOD_RESTRICT and reports true. A remainTime of 300 reports true with no alert.
        override fun countTime(callback: TapTapCallback<Boolean>?) {
            if (UserModel.currentUser == null) {
                return
            }
            syncTime(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(data: CheckPlayResult) {
                    TapLogger.logi(
                        LOGGER_TAG,
                        "countTime success: result=$data"
                    )
                    if (data.remainTime in 1..timingInterval) {
                        handler?.apply {
                            sendMessageDelayed(
                                obtainMessage().also {
                                    it.what = MESSAGE_COUNT_DOWN
                                },
                                COUNT_DOWN_PERIOD
                            )
                        }
                        callback?.onSuccess(false)
                    } else {
                        if (data.remainTime <= 0) {
                            runOnMain {
                                TapComplianceInternal.notifyMessageInternal(
                                    ComplianceMessage.PERIOD_RESTRICT,
                                    TapComplianceSettings.generateAlertMessage(
                                        0,
                                        data.title,
                                        data.description
                                    )
                                )
                            }
                        }
                        callback?.onSuccess(true)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onFail(exception)
                }
            })
        }

        // Acts only for a user with a non-empty access token; it stops timing entirely before
        // raising the network error message.
        override fun syncServerError() {
            val currentUserInternal = UserModel.currentUser ?: return
            if (currentUserInternal.accessToken?.isNotEmpty() != true) {
                return
            }
            TimingModel.unbind()
            TapComplianceInternal.notifyMessageInternal(
                ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR,
                mapOf(
                    BundleKey.DESCRIPTION to "网络异常，请稍后重试"
                )
            )
        }

        // Re-checks with the server rather than trusting the local count. If time remains, the
        // user is put back into a countTime round.
        override fun childTimeRunOut() {
            if (UserModel.currentUser == null) {
                return
            }
            syncTime(object : TapTapCallback<CheckPlayResult> {
                override fun onFail(exception: TapTapException) {
                    logError("syncTime error: cause=${exception.message}", exception)
                }

                override fun onSuccess(result: CheckPlayResult) {
                    if (result.remainTime <= 0) {
                        runOnMain {
                            TapComplianceInternal.notifyMessageInternal(
                                ComplianceMessage.PERIOD_RESTRICT,
                                TapComplianceSettings.generateAlertMessage(result.remainTime, result.title, result.description)
                            )
                        }
                        // Inside this object, unbind() resolves to the callback's own unbind
                        // below, which raises TOKEN_EXPIRED, not to TimingModel.unbind.
                        unbind()
                    } else {
                        countTime()
                    }
                }
            })

        }

        override fun unbind() {
            TapComplianceInternal.notifyMessageInternal(
                ComplianceMessage.TOKEN_EXPIRED
            )
        }
    }

    /**
     * Runs on the calling thread. Either branch overwrites the user's remaining time with the
     * fresh result before the callback sees it, so later countDown ticks start from that value.
     */
    private fun sendGameTimeToServerSync(callback: TapTapCallback<CheckPlayResult>) {
        if (PlayLogModel.isLocalPolicy()) {
            val result = PlayLogModel.checkPlayableLocally().second
            UserModel.currentUser?.resetRemainTime(result.remainTime)
            callback.onSuccess(result)
        } else {

            PlayLogModel.uploadPlayLogSync(object : TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>> {
                override fun onSuccess(data: Triple<Boolean, CheckPlayResult, Boolean>) {
                    UserModel.currentUser?.resetRemainTime(data.second.remainTime)
                    callback.onSuccess(data.second)
                }

                override fun onFail(exception: TapTapException) {
                    callback.onFail(exception)
                }
            })
        }
    }


    /**
     * Dispatched to the main thread and returns the launched Job. It first calls unbind, so
     * repeated binds never leave an old thread or handler running.
     */
    fun bind(): Job = runOnMain {
        unbind()
        val thread = HandlerThread("AntiAddictionMonitor", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        val looper = thread.looper
        handler = TimingHandler(looper, timingInterval, timingCallback)
        handlerThread = thread
        TapLogger.logi(
            LOGGER_TAG,
            "bind user: current user=${UserModel.currentUser}, handler=$handler"
        )
        handler?.apply {
            sendMessage(
                obtainMessage().also {
                    it.what = MESSAGE_COUNT_TIME
                    // arg1 = 1 is read by TimingHandler for the first count request.
                    it.arg1 = 1
                }
            )
        }
        isTiming = true
    }

    fun unbind() {
        // quitSafely lets messages already due run before the looper stops. Removing callbacks
        // with a null token clears every pending message, including delayed countdowns.
        handlerThread?.quitSafely()
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
        isTiming = false
    }

    internal fun syncTime(callback: TapTapCallback<CheckPlayResult>) {
        // Failures of the synchronous upload are not passed to callback. They are turned into
        // handler messages, and they are dropped when no handler is bound.
        runCatching {
            sendGameTimeToServerSync(callback)
        }.onFailure {
            handler?.apply {
                if (it.isTokenExpired()) {
                    sendMessage(
                        obtainMessage().also { message ->
                            message.what = MESSAGE_EXIT
                        }
                    )
                } else {
                    sendMessage(
                        obtainMessage().also { message ->
                            message.what = MESSAGE_UPLOAD_FAILED
                        }
                    )
                }
            }
        }
    }
}

/**
 * The what codes exchanged between this model and TimingHandler.
 */
internal const val MESSAGE_COUNT_TIME = 0
internal const val MESSAGE_COUNT_DOWN = 1
internal const val MESSAGE_CHILD_TIME_RUN_OUT = 3
internal const val MESSAGE_EXIT = 5
internal const val MESSAGE_UPLOAD_FAILED = 6
/**
 * Delay in milliseconds before each scheduled countdown message.
 */
internal const val COUNT_DOWN_PERIOD = 1000L

/**
 * Default for timingInterval.
 */
const val HEARTBEAT_INTERVAL = 120
