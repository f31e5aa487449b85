package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.http.TapTime
import kotlinx.coroutines.runBlocking

/**
 * Play checks of the bound user. In every answer, first is true when the user is under play-time
 * limits (a minor); adults get no remaining-time check.
 */
object PlayLogModel {

    // One play session per binding, sent with every heartbeat.
    var sessionId: String = ""

    private const val ADULT_REMAIN_TIME = 24 * 60 * 60

    private fun isLimited() = UserModel.currentUser?.isAdult() != true

    internal fun isLocalPolicy(): Boolean {
        val antiAddiction = UserModel.currentUserAntiConfig?.antiAddiction
        return antiAddiction?.policyActive == TapComplianceSettings.TIME_RANGE_MODE &&
            antiAddiction.policyModel == TapComplianceSettings.STRATEGY_LOCAL
    }

    /**
     * The local time_range policy, without network: a minor may play on a holiday inside the
     * allowed window, for the seconds left in it.
     */
    fun checkPlayableLocally(): Pair<Boolean, CheckPlayResult> {
        if (!isLimited()) return Pair(false, CheckPlayResult(ADULT_REMAIN_TIME))
        val timeRange = UserModel.currentUserAntiConfig?.local?.timeRange
        val now = TapTime.currentTimeInMillis
        val remainTime = if (timeRange != null && TapComplianceSettings.isHoliday(now)) {
            TapComplianceSettings.getTimeToNightStrict(timeRange.timeStart, timeRange.timeEnd, now)
        } else {
            0
        }
        return Pair(true, CheckPlayResult(remainTime))
    }

    /**
     * Sends one heartbeat and waits for its answer on the calling thread (the timing thread). The
     * third value is true: the answer came from the server.
     */
    fun uploadPlayLogSync(callback: TapTapCallback<Triple<Boolean, CheckPlayResult, Boolean>>) {
        var outcome: Result<CheckPlayResult>? = null
        runBlocking {
            IdentityVerifyApi.checkPlay(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult) {
                    outcome = Result.success(result)
                }

                override fun onFail(exception: TapTapException) {
                    outcome = Result.failure(exception)
                }
            }).join()
        }
        outcome?.onSuccess { callback.onSuccess(Triple(isLimited(), it, true)) }
            ?.onFailure { callback.onFail(it as TapTapException) }
    }

    /**
     * The play check that follows binding, answered on the main thread. An adult is answered at
     * once; a minor's remaining time comes from the local policy or a heartbeat.
     */
    fun checkUserState(callback: TapTapCallback<Pair<Boolean, CheckPlayResult>>) {
        if (!isLimited() || isLocalPolicy()) {
            val result = checkPlayableLocally()
            UserModel.currentUser?.resetRemainTime(result.second.remainTime)
            callback.onSuccess(result)
            return
        }
        IdentityVerifyApi.checkPlay(object : TapTapCallback<CheckPlayResult> {
            override fun onSuccess(result: CheckPlayResult) {
                UserModel.currentUser?.resetRemainTime(result.remainTime)
                runOnMain { callback.onSuccess(Pair(true, result)) }
            }

            override fun onFail(exception: TapTapException) {
                runOnMain { callback.onFail(exception) }
            }
        })
    }
}
