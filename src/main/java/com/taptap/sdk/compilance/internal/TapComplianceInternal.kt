/*
 * Runs the compliance startup for a game user and reports each outcome to the game as a message
 * code. A startup first fetches the real-name config and then looks for an identity token in this
 * order: the cache, a token upgrade, the local TapTap token, and a server lookup. If none of these
 * works, it falls back to the authorization and manual real-name dialogs. A passing token is
 * bound, the per-user anti-addiction config is loaded, and the play state is checked. Every result
 * goes through notifyMessageInternal, which updates the shared isRunning and canPlay flags,
 * records tracker events under one session id, and dispatches the code on the main thread. One
 * lifecycle callback starts and stops play timing on foreground and background, and it also moves
 * the test-mode tips view between resumed activities.
 */
package com.taptap.sdk.compilance.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.RealNameVerifyCallback
import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.compilance.api.ConfigApi
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.api.PaymentApi
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.constants.ComplianceMessage
import com.taptap.sdk.compilance.constants.HealthReminderConstants
import com.taptap.sdk.compilance.extensions.getRandomString
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.model.HEARTBEAT_INTERVAL
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.compilance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compilance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compilance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.openlog.api.OpenLogService
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.lang.ref.WeakReference

/**
 * Singleton that holds all compliance state for the process; being a KoinComponent lets it inject
 * the core and open-log services lazily.
 */
object TapComplianceInternal : KoinComponent {

    // 用户id
    var userId: String = ""

    // 客户端id
    var clientId: String = ""

    /**
     * Startup guard: set by startupWithTapTap and cleared by most terminal messages, by cancelling
     * the authorization dialog, and by confirming an under-review dialog.
     */
    @Volatile
    private var isRunning = false

    /**
     * The checks elsewhere compare with <= DETACHED and >= ATTACHING, so they rely on the ordering
     * -1 < 0 < 1 of the constants at the bottom.
     */
    @Volatile
    private var attachState = ATTACH_STATE_DETACHED // -1 表示未 attach任何 View，0 是正在 attach，1 是已经 attach 成功

    // attach 的 View 所属的 Activity
    private var currentActivity: WeakReference<Activity>? = null

    // 即将 attach 到的 Activity
    private var destActivity: WeakReference<Activity>? = null

    // 测试环境下展示的提示 View
    private var testModeTipsView: WeakReference<View>? = null

    /**
     * Regenerated on each startup; every start, success, fail and cancel event of that attempt
     * reuses it so the tracker can pair them.
     */
    private var currentSessionId: String = ""

    /**
     * Additions happen under the object's lock; dispatchMessage iterates over a snapshot, so a
     * callback may unregister itself while being notified.
     */
    private val complianceCallbacks = mutableListOf<TapTapComplianceCallback>()

    /**
     * Resolved from Koin on first access, with synchronized lazy initialisation.
     */
    private val coreService by inject<CoreService>(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    private val openLogService: OpenLogService by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    // 是否使用手动实名认证
    private var isManuallyVerify = false

    // 是否首次使用TapTap快速实名，实名成功后展示Toast
    private var isFirstUseTapRealName = false

    // 是否是测试环境
    private var testEnvironment = false

    /**
     * Reflects the last value passed to setTestEnvironment.
     */
    fun isTestEnvironment() = testEnvironment

    /**
     * Activity from the latest startup, held weakly; once it is collected, showReminderDialog
     * silently shows nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private var gameActivity: WeakReference<Activity>? = null

    // 是否展示SwitchAccount的入口
    var showSwitchAccount = false

    // 一个开关，用于开启 AgeInfo 的功能
    // 默认是 true
    var withUserAgeInfo = true

    /**
     * Empty string when no user is bound.
     */
    val currentAccessToken: String
        get() {
            return UserModel.currentUser?.accessToken ?: ""
        }

    /**
     * Returns -1 when age info is switched off, when no user is bound, or when ageLimit is 100 or
     * 110. fetchUserAntiConfig stores 100 or 110 when it only knows the adult flag, so those
     * values are not real ages. For example, a stored 16 gives 16 and a stored 110 gives -1.
     */
    val currentAgeLimit: Int
        get() {
            if (withUserAgeInfo.not()) return -1
            return if (UserModel.currentUser?.ageLimit == 100 || UserModel.currentUser?.ageLimit == 110) {
                -1
            } else {
                UserModel.currentUser?.ageLimit ?: -1
            }
        }

    /**
     * Computed exactly like currentAgeLimit.
     */
    val userAgeRange: Int
        get() {
            if (withUserAgeInfo.not()) return -1
            return if (UserModel.currentUser?.ageLimit == 100 || UserModel.currentUser?.ageLimit == 110) {
                -1
            } else {
                UserModel.currentUser?.ageLimit ?: -1
            }
        }

    /**
     * 0 when no user is bound.
     */
    val remainingTime: Int
        get() {
            return UserModel.currentUser?.remainTime ?: 0
        }

    /**
     * True from LOGIN_SUCCESS until an age limit, error, exit, switch or restricting reminder. It
     * gates play timing in enterGame and leaveGame, and decides whether notifyMessageInternal
     * registers the lifecycle callback.
     */
    private var canPlay = false

    // 代表已经通知过游戏可玩，但是由于该用户是未成人状态（游戏不可玩），等待游戏进入前台后，再通知一次游戏可玩
    private var noticeGameCanPlay = false

    var regionType: Int = 0

    /**
     * 启动TapTap防沉迷实名认证
     */
    fun startupWithTapTap(
        activity: Activity,
        userIdentity: String,
    ) {
        // 防止多次调用
        if (isRunning) {
            // A rejected second call returns quietly; no callback or message reaches the game.
            logInfo("try startup failed, cause another check is running")
            return
        }
        isRunning = true
        // A fresh session id per attempt, so tracker events of separate attempts stay apart.
        currentSessionId = generateSessionId()
        ComplianceTracker.trackStart("startup", currentSessionId)
        // Kept weakly for the reminder dialogs shown later in the flow.
        gameActivity = WeakReference(activity)
        TapLogger.logi(LOGGER_TAG, "startup check anti-addiction")
        // The id goes to the core service and is also kept locally, because UserInfo and the
        // duration extras read it later.
        coreService.setGameUserId(userIdentity)
        userId = userIdentity
        // The loading view stays until the config request answers, on either branch.
        ComplianceUIHelper.showLoading(activity)
        ConfigApi.fetchRealNameConfig(object : TapTapCallback<RealNameConfig> {
            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                TapLogger.loge(LOGGER_TAG, "fetchRealNameConfig fail: cause ${exception.message}", exception)
                // A failed config ends the attempt: INVALID_CLIENT_OR_NETWORK_ERROR clears
                // isRunning and canPlay and tells the game.
                notifyMessageInternal(ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR, mapOf(BundleKey.DESCRIPTION to "应用配置参数无效"))
                return
            }

            override fun onSuccess(realNameConfig: RealNameConfig) {
                ComplianceUIHelper.dismissLoading()
                // Identity resolution only starts after the config request succeeds.
                checkUserIdentification(activity)
                TapLogger.logi(LOGGER_TAG, "fetchRealNameConfig success: result=${realNameConfig}")
            }
        })

    }

    /**
     * @description 国家地区为非中国大陆时，会调用SDK提供的此方法绑定用户信息
     */
    fun bindUser(accessToken: String, callback: TapTapCallback<Any?>? = null) {
        // Clears the previous user's tokens, timing and lifecycle callback without emitting
        // EXITED, so rebinding does not look like a logout to the game.
        unbindUserWithoutNotification()
        // The given token is treated as an already passed verification.
        val identityVerifyState = IdentityVerifyState("pass", accessToken)
        UserModel.updateIdentifyState(identityVerifyState)
        // Cached so that the next startup's checkUserIdentification can skip the network
        // verification steps.
        TapComplianceSettings.cacheAccessTokenV2(accessToken)
        fetchUserAntiConfig(identityVerifyState, object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                // Only the caller is told here; fetchUserAntiConfig has already sent the matching
                // message to the game.
                callback?.onFail(exception)
            }

            override fun onSuccess(data: IdentityVerifyState) {
                // Combines the stored game user id with the age limit that fetchUserAntiConfig
                // wrote into the state object.
                val userInfo = UserInfo(
                    userId = userId,
                    ageLimit = data.ageLimit,
                    accessToken = data.accessToken
                )
                UserModel.updateCurrentUserInfo(userInfo)
                checkPlayable(callback)
            }
        })
    }

    /**
     * @description 此方法会校验用户状态
     */
    private fun checkPlayable(callback: TapTapCallback<Any?>?) {
        // When the pair's first element is true, the play result decides between login success and
        // a restriction; when it is false, the user is let in directly.
        PlayLogModel.checkUserState(object :
            TapTapCallback<Pair<Boolean, CheckPlayResult>> {
            override fun onFail(exception: TapTapException) {
                // A failure reaches both the caller and the game, and the network-error message
                // ends the running attempt.
                callback?.onFail(exception)
                notifyMessageInternal(
                    ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR,
                    mapOf(BundleKey.DESCRIPTION to "网络异常，请稍后重试")
                )
            }

            override fun onSuccess(data: Pair<Boolean, CheckPlayResult>) {
                if (data.first) {
                    data.second.handleUnlimitedAge()
                } else {
                    notifyMessageInternal(ComplianceMessage.LOGIN_SUCCESS)
                }
                // The caller gets success once the messages for this check have been sent,
                // whichever branch ran.
                callback?.onSuccess(null)
            }
        })
    }

    /**
     * 处理防沉迷系统状态消息
     */
    fun notifyMessageInternal(code: Int, extra: Map<String, Any>? = null) {
        // Missing entries, or entries that are not Strings, become empty strings for the reminder
        // dialog.
        val title = extra?.get(BundleKey.TITLE) as? String ?: ""
        val description = extra?.get(BundleKey.DESCRIPTION) as? String ?: ""
        // Codes not listed here change no state; they only reach the lifecycle registration step
        // after this block.
        when (code) {
            // 实名成功
            ComplianceMessage.LOGIN_SUCCESS -> {
                isRunning = false
                canPlay = true
                // For a minor, handleLoginSuccess holds back the LOGIN_SUCCESS dispatch; canPlay
                // is still set, so timing can start later.
                handleLoginSuccess()
                // The verify type reads manual only when the user went through the manual dialog
                // and manual auth was enabled.
                ComplianceTracker.trackSuccess(
                    "startup",
                    currentSessionId,
                    mapOf(
                        "identity_verify_type" to if (isManuallyVerify.not()) {
                            "fast_verify"
                        } else {
                            "manual_verify"
                        }
                    )
                )
            }
            // 防沉迷提醒
            ComplianceMessage.PERIOD_RESTRICT,
            ComplianceMessage.DURATION_LIMIT,
            ComplianceMessage.OPEN_ALERT_TIP,
            -> {
                isRunning = false
                // PERIOD_RESTRICT and DURATION_LIMIT clear canPlay inside handleRemindType.
                // OPEN_ALERT_TIP keeps it, because handleUnlimitedAge sends LOGIN_SUCCESS just
                // before it.
                handleRemindType(code, extra, title, description)
                ComplianceTracker.trackSuccess(
                    "startup",
                    currentSessionId,
                    mapOf("identity_verify_type" to if (isManuallyVerify.not()) "fast_verify" else "manual_verify")
                )
            }

            // 年龄检查不允许进入游戏的用户
            ComplianceMessage.AGE_LIMIT -> {
                isRunning = false
                canPlay = false
                // Sent without extras, unlike the network error case.
                dispatchMessage(ComplianceMessage.AGE_LIMIT)
                ComplianceTracker.trackSuccess(
                    "startup",
                    currentSessionId,
                    mapOf("identity_verify_type" to if (isManuallyVerify.not()) "fast_verify" else "manual_verify")
                )
            }

            // 请求错误：配置接口校验错误或网络异常
            ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR -> {
                isRunning = false
                canPlay = false
                dispatchMessage(ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR, extra)
                ComplianceTracker.trackFail(
                    "startup",
                    currentSessionId,
                    mapOf("identity_verify_type" to if (isManuallyVerify.not()) {
                        "fast_verify"
                    } else {
                        "manual_verify"
                    }),
                    code,
                    "invalid client or network error"
                )
            }

            // 登出
            ComplianceMessage.EXITED -> {
                canPlay = false
                // The duration extras are sent before dispatching; unbindUser calls this branch
                // before it clears the user model.
                sendDurationExtra()
                dispatchMessage(ComplianceMessage.EXITED)
            }

            // 切换账号
            ComplianceMessage.SWITCH_ACCOUNT -> {
                isRunning = false
                canPlay = false
                sendDurationExtra()
                dispatchMessage(ComplianceMessage.SWITCH_ACCOUNT)
            }

            ComplianceMessage.TOKEN_EXPIRED -> {
                // unbindUser comes back into this method with EXITED, so the game sees an exit
                // rather than a separate token message.
                unbindUser()
            }

            // 关闭实名
            ComplianceMessage.REAL_NAME_STOP -> {
                isRunning = false
                ComplianceTracker.trackCancel(
                    "startup",
                    currentSessionId,
                    mapOf("identity_verify_type" to if (isManuallyVerify.not()) "fast_verify" else "manual_verify")
                )
                dispatchMessage(ComplianceMessage.REAL_NAME_STOP)
            }
        }
        // Posted to the main thread after every message; the callback is registered only while
        // play is allowed.
        runOnMain {
            if (canPlay) {
                TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(
                    appLifecycleCallback
                )
            }
        }
    }

    /**
     * 优先使用缓存的 token，否则尝试升级 token
     */
    private fun checkUserIdentification(activity: Activity) {
        val cachedToken = TapComplianceSettings.getCachedAccessTokenV2()
        // A cached token is taken as passed without network verification; bindUser still fetches
        // the user config and play state.
        if (cachedToken.isNotEmpty()) {
            TapLogger.logi(LOGGER_TAG, "continue with cached access token v2")
            handleVerifyResult(activity, IdentityVerifyState("pass", cachedToken))
        } else {
            tryUpgradeToken(activity)
        }
    }

    /**
     * 尝试升级 token
     */
    private fun tryUpgradeToken(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "try upgrade token")
        // If the upgrade fails, the flow uses the local TapTap OAuth token when there is one, and
        // otherwise looks the user up on the server.
        IdentityVerifyApi.upgradeToken(object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                if (TapLoginModel.checkAccessTokenLocally(null)) {
                    TapLogger.logi(LOGGER_TAG, "has local oauth access token")
                    verifyWithTapToken(activity)
                } else {
                    TapLogger.logi(LOGGER_TAG, "no local access token, fetch from server")
                    verifyFromServer(activity)
                }
            }

            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }
        })
    }

    /**
     * 用TapTap的Token校验实名
     */
    private fun verifyWithTapToken(activity: Activity) {
        IdentityVerifyApi.getTokenWithTapToken(
            null,
            object : TapTapCallback<IdentityVerifyState> {
                override fun onFail(exception: TapTapException) {
                    // Any failure of this path ends at the authorization dialog.
                    handleVerifyError(activity)
                }

                override fun onSuccess(result: IdentityVerifyState) {
                    handleVerifyResult(activity, result)
                }
            })
    }

    /**
     * 从服务器请求实名信息
     */
    private fun verifyFromServer(activity: Activity) {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(object :
            TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                // Any failure of this path ends at the authorization dialog.
                handleVerifyError(activity)
            }

            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }
        })
    }

    private fun handleVerifyError(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "handle verify error")
        goTapFastAuth(activity)
    }


    /**
     * 处理实名校验结果
     */
    private fun handleVerifyResult(
        activity: Activity,
        result: IdentityVerifyState,
    ) {
        TapLogger.logi(LOGGER_TAG, "handle verify result: result=$result")
        // "pass" binds the user. "waiting" shows the under-certification reminder, and isRunning
        // stays set until it is confirmed. Any other state opens the authorization dialog.
        if (result.verifyState == "pass") {
            // Bound without a callback, so the outcome reaches the game only through
            // notifyMessageInternal.
            bindUser(accessToken = result.accessToken)
        } else if (result.verifyState == "waiting") {
            // Shown on gameActivity rather than the activity passed in.
            showReminderDialog(
                HealthReminderConstants.TYPE_DURING_CERTIFICATION,
                callback = VerifyResultCallback()
            )
        } else {
            goTapFastAuth(activity)
        }
    }

    /**
     * 判断是否是成年人
     */
    private fun isAdult(): Boolean {
        // With no bound user, the user counts as not adult.
        return UserModel.currentUser?.isAdult() ?: false
    }


    /**
     * 处理登录成功结果
     */
    private fun handleLoginSuccess() {
        // Adults are told at once and timing starts. For minors the message waits for
        // noticeGamePlayable, which runs when the remaining-time reminder is confirmed.
        if (isAdult()) {
            // 用户是成人身份，可以告知游戏可玩
            dispatchMessage(ComplianceMessage.LOGIN_SUCCESS)
            sendDurationExtra()
            enterGame()
            checkRealNameTips()
        } else {
            // 用户不是成年人，先不通知，等待 noticeGamePlayable 时再通知游戏可玩
            noticeGameCanPlay = true
        }

    }

    /**
     * 检查显示实名的Toast
     */
    private fun checkRealNameTips() {
        // One-shot flag set by onRealNameSuccess; it is cleared before the toast so the toast
        // shows once per fast verification.
        if (isFirstUseTapRealName) {
            isFirstUseTapRealName = false
            ComplianceUIHelper.showToast(TapTapKit.context, R.string.compliance_realname_success)
        }
    }

    private fun unbindUserWithoutNotification() {
        // Tokens are cleared using the bound user's id, so this has to run before
        // UserModel.unbindUser drops that user.
        UserModel.currentUser?.userId?.let { TapComplianceSettings.clearAllCachedToken(it) }
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        // The same lazy instance is removed that notifyMessageInternal registered.
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    /**
     * 游戏会调用TapTap防沉迷的接口主动切换账号
     */
    fun switchAccount() {
        unbindUserWithoutNotification()
        // isRunning is cleared by the SWITCH_ACCOUNT branch, so a new startup may follow.
        notifyMessageInternal(ComplianceMessage.SWITCH_ACCOUNT, null)
    }

    /**
     * 游戏切换TapTap防沉迷系统上绑定的用户信息
     */
    fun unbindUser() {
        // EXITED is handled first, while the user is still bound, and only then are tokens, the
        // user and timing cleared.
        notifyMessageInternal(ComplianceMessage.EXITED, null)
        UserModel.currentUser?.userId?.let { TapComplianceSettings.clearAllCachedToken(it) }
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    /**
     * 注册防沉迷结果回调
     */
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        // Locked on the object; an already registered callback is not added twice, so it receives
        // each message once.
        synchronized(lock = this) {
            if (complianceCallbacks.contains(callback).not()) {
                complianceCallbacks.add(callback)
            }
        }
    }

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        // Removing a callback that is not registered has no effect.
        complianceCallbacks.remove(callback)
    }


    private fun enterTestEnvironment(activity: Activity?) {
        // Only acts when no tips view is attached or attaching; the lifecycle callback then lets
        // the tips follow each resumed activity.
        if (activity != null && attachState <= ATTACH_STATE_DETACHED) {
            showTestEnvironmentTips(activity)
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
        }
    }

    private fun exitTestEnvironment() {
        // Returns early when no live activity holds the tips view.
        val activity = currentActivity?.get() ?: return
        // The same callback times play while it is allowed, so it stays registered then.
        if (!canPlay) TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
        hideTestEnvironmentTips(activity)
    }

    /**
     * 开启、关闭测试环境的方法
     */
    fun setTestEnvironment(activity: Activity, isTestEnvironment: Boolean) {
        // The flag is stored first because showTestEnvironmentTips returns early while it is
        // false.
        testEnvironment = isTestEnvironment
        if (isTestEnvironment) {
            enterTestEnvironment(activity)
        } else {
            exitTestEnvironment()
        }
    }

    /**
     * attach 游戏提示到 activity
     */
    private fun showTestEnvironmentTips(activity: Activity?) {
        if (testEnvironment.not()) return
        if (activity != null && attachState <= ATTACH_STATE_DETACHED) {
            // The activity that already shows the view needs no second attach.
            if (currentActivity?.get() == activity) {
                return
            }
            // State and target are set synchronously, so a pause or another resume that runs
            // before the posted block can cancel or redirect it.
            attachState = ATTACH_STATE_ATTACHING
            destActivity = WeakReference(activity)
            runOnMain {
                // Re-checked on the main thread: hideTestEnvironmentTips resets the state, and a
                // newer resume replaces destActivity.
                if (attachState != ATTACH_STATE_ATTACHING) return@runOnMain
                // 如果这时候已经存在 currentActivity 对应的提示View
                if (currentActivity?.get() == activity) return@runOnMain
                if (destActivity != null && destActivity?.get() != activity) return@runOnMain
                val windowManager = activity.windowManager
                // The TextView is reused while the weak reference still holds it; otherwise a new
                // one is built with this activity as context.
                if (testModeTipsView?.get() == null) {
                    testModeTipsView = WeakReference(
                        TextView(activity).apply {
                            setTextColor(Color.RED)
                            text = "当前处于防沉迷调试模式"
                            layoutParams =
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                        }
                    )
                }
                // A 100 by 50 window (converted with toPx) at the top end of the screen. It takes
                // neither focus nor touches, so input still reaches the game, and FLAG_DIM_BEHIND
                // with dimAmount 0 dims nothing.
                val params = WindowManager.LayoutParams().apply {
                    width = 100f.toPx()
                    height = 50f.toPx()
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                    // TYPE_APPLICATION_ATTACHED_DIALOG needs the decor view's window token, so the
                    // overlay is tied to this activity's window.
                    token = activity.window.decorView.windowToken
                    format = PixelFormat.TRANSPARENT
                    dimAmount = 0f
                    gravity = Gravity.END or Gravity.TOP
                    flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                }


                windowManager.addView(testModeTipsView?.get(), params)
                // The owner is recorded only after addView returns, and the pending target is then
                // cleared.
                currentActivity = WeakReference(activity)
                attachState = ATTACH_STATE_ATTACHED
                destActivity = null
            }
        }
    }

    /**
     * detach 游戏提示到 activity
     */
    private fun hideTestEnvironmentTips(activity: Activity?) {
        // Applies while attaching or attached. A destroyed activity is skipped and its state left
        // as is.
        if (activity != null && attachState >= ATTACH_STATE_ATTACHING) {
            if (activity.isDestroyed) return
            // Resetting to DETACHED also voids a pending attach, because the posted block checks
            // for ATTACHING.
            attachState = ATTACH_STATE_DETACHED
            // The view is removed only from the activity that owns it; for any other activity this
            // just drops the pending target.
            if (currentActivity?.get() == activity) {
                val windowManager = activity.windowManager
                windowManager.removeViewImmediate(testModeTipsView?.get())
            }
            currentActivity = null
            destActivity = null
        }
    }

    private fun handleRemindType(code: Int, extra: Map<String, Any>?, title: String, description: String) {
        // Example: PERIOD_RESTRICT maps to TYPE_OUT_OF_PLAYABLE_TIME, DURATION_LIMIT to
        // TYPE_TIME_LIMIT, and anything else, such as OPEN_ALERT_TIP, to TYPE_REMAIN_TIME_TIPS.
        val healthReminderType = when (code) {
            ComplianceMessage.PERIOD_RESTRICT -> HealthReminderConstants.TYPE_OUT_OF_PLAYABLE_TIME
            ComplianceMessage.DURATION_LIMIT -> HealthReminderConstants.TYPE_TIME_LIMIT
            else -> HealthReminderConstants.TYPE_REMAIN_TIME_TIPS
        }
        var button = ""
        var callback: HealthReminderCallback? = null
        // Only the remaining-time tip lets play go on, and its confirm releases a held
        // LOGIN_SUCCESS. Restricting codes reach the game at once, clear canPlay and get an exit
        // button with no callback.
        if (code == ComplianceMessage.OPEN_ALERT_TIP) {
            button = "进入游戏"
            callback = RemindTypeCallback()
        } else {
            button = "退出游戏"
            dispatchMessage(code, extra)
            canPlay = false
        }
        showReminderDialog(
            type = healthReminderType, title = title, message = description,
            buttonText = button,
            callback = callback
        )
        // Also called here because, for a minor, handleLoginSuccess skips checkRealNameTips.
        checkRealNameTips()
    }

    /**
     * Always delivered on the main thread, iterating a copy of the callback list.
     */
    private fun dispatchMessage(code: Int, extra: Map<String, Any>? = null) =
        runOnMain {
            complianceCallbacks.toTypedArray().forEach {
                it.onComplianceResult(
                    code,
                    extra
                )
            }
        }

    /**
     * 显示实名认证弹窗
     */
    private fun showRealNameDialog(activity: Activity) {
        // A new dialog is built on each call, and the isAdded check runs on that new instance.
        val dialog = RealNameVerifyDialog.newInstance(userId,
            callback = object : RealNameVerifyCallback {
                override fun onRealNameResult(result: IdentityVerifyState) {
                    val accessToken = result.accessToken
                    // A manual result is bound the same way as a fast one.
                    bindUser(accessToken)
                }

                override fun onCloseRealName() {
                    notifyMessageInternal(ComplianceMessage.REAL_NAME_STOP)
                }
            })
        if (dialog.isAdded.not()) {
            dialog.show(activity.fragmentManager, "RealNameVerifyDialog")
        }
    }

    /**
     * 显示TapTap授权弹窗
     */
    private fun goTapFastAuth(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "go tap fast auth")
        // Reset to the fast path on each opening; goToRealNameManual sets it again.
        isManuallyVerify = false
        // 已登录TapTap但本地 token 校验未通过
        val isTapTokenInvalid = TapLoginModel.isTapLoggedIn() && !TapLoginModel.checkAccessTokenLocally(null)
        val realNameState = TapComplianceSettings.realNameConfig
        val isManuallyEnable = realNameState?.manualAuthEnable == true
        val dialog = TapAuthorizationDialog.newInstance(
            isTapTokenInvalid,
            isManuallyEnable,
            object : ComplianceAuthorizationCallback {
                override fun goToRealNameManual(isManual: Boolean) {
                    showRealNameDialog(activity)
                    // Marked manual only when the config enables manual auth.
                    isManuallyVerify = isManuallyEnable

                }

                override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
                    isFirstUseTapRealName = true
                    bindUser(identifyState.accessToken)
                }

                override fun onCancel() {
                    // Cancelling ends the attempt and records a cancel event, but sends no message
                    // to the game.
                    isRunning = false
                    ComplianceTracker.trackCancel(
                        "startup",
                        currentSessionId,
                        mapOf("identity_verify_type" to if (isManuallyVerify.not()) "fast_verify" else "manual_verify")
                    )
                }

                override fun onCloseRealName() {
                    notifyMessageInternal(ComplianceMessage.REAL_NAME_STOP)
                }

                override fun goToUnderReview() {
                    showUnderReviewDialog(activity)
                }
            }

        )
        if (dialog.isAdded.not()) {
            dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
        }
    }

    /**
     * 显示审核中弹窗
     */
    internal fun showUnderReviewDialog(activity: Activity) {
        // Uses the activity passed in, unlike showReminderDialog, which uses gameActivity.
        val dialog = HealthReminderDialog.newInstance(
            HealthReminderConstants.TYPE_DURING_CERTIFICATION,
            callback = UnderReviewCallback()
        )
        if (dialog.isAdded.not()) {
            dialog.show(activity.fragmentManager, "UnderReviewDialog")
        }
    }

    /**
     * 防沉迷弹窗公共接口
     */
    private fun showReminderDialog(
        type: Int,
        title: String = "",
        message: String = "",
        extra: String = "",
        buttonText: String = "",
        callback: HealthReminderCallback? = null,
    ) {
        // Does nothing when the game activity is gone: no dialog appears and the callback never
        // fires.
        if (gameActivity?.get() != null) {
            val dialog =
                HealthReminderDialog.newInstance(type, title, message, buttonText, extra, callback)
            if (dialog.isAdded.not()) {
                dialog.show(gameActivity?.get()?.fragmentManager, "HealthReminderDialog")
            }
        }
    }

    /**
     * 发送时长统计的扩展字段
     */
    private fun sendDurationExtra() {
        // Gives the duration logging the game user id and the play-log session id; it is called on
        // adult login, held login release, EXITED and SWITCH_ACCOUNT.
        openLogService.setExtraAppDurationParams(
            mapOf(
                BundleKey.ANTI_ADDICTION_USER_ID to userId,
                BundleKey.ANTI_ADDICTION_SESSION_ID to PlayLogModel.sessionId
            )
        )
    }


    /**
     * Built once and shared, so every register and unregister call passes the same instance.
     */
    private val appLifecycleCallback: TapActivityLifecycleCallbacks by lazy {
        object : TapActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Resume and pause move the tips view; each has its own guard on testEnvironment
                // and the attach state.
                showTestEnvironmentTips(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                hideTestEnvironmentTips(activity)
            }

            override fun onBackground(context: Context) {
                leaveGame()
                // 退出游戏
            }

            override fun onForeground(context: Context) {
                enterGame()
                // 进入游戏
            }

        }
    }


    /**
     * Starts timing only when a user is bound, timing is not already running and play is allowed,
     * so a repeated foreground does not bind twice.
     */
    private fun enterGame() {
        TapLogger.logi(
            LOGGER_TAG,
            "enterGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=${canPlay}"
        )
        if (UserModel.currentUser != null && !TimingModel.isTiming && canPlay) {
            TimingModel.bind()
        }
    }

    private fun leaveGame() {
        TapLogger.logi(
            LOGGER_TAG,
            "leaveGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=${canPlay}"
        )
        // Stopping does not check isTiming.
        if (UserModel.currentUser != null && canPlay) {
            TimingModel.unbind()
        }
    }

    /**
     * One-shot: the flag is cleared after dispatch, so confirming again sends nothing.
     */
    private fun noticeGamePlayable() {
        if (noticeGameCanPlay) {
            dispatchMessage(ComplianceMessage.LOGIN_SUCCESS)
            sendDurationExtra()
            enterGame()
            noticeGameCanPlay = false
        }
    }

    /**
     * The 1095 reminder's "进入游戏" button: a minor's held-back 500 reaches the game here.
     */
    private class RemindTypeCallback : HealthReminderCallback {
        override fun onConfirm() = noticeGamePlayable()
    }

    /**
     * The under-review dialogs end the running startup, so a later startup can try again.
     */
    private open class UnderReviewCallback : HealthReminderCallback {
        override fun onConfirm() {
            // This confirm only clears the running flag; VerifyResultCallback inherits it
            // unchanged.
            isRunning = false
        }
    }

    private class VerifyResultCallback : UnderReviewCallback()

    private fun CheckPlayResult.handleUnlimitedAge() {
        /**
         * Adults go straight to login success.
         */
        if (UserModel.currentUser?.isAdult() == true) {
            notifyMessageInternal(ComplianceMessage.LOGIN_SUCCESS)
            return
        }
        /**
         * Example: a minor with remainTime 0 gets PERIOD_RESTRICT. With remainTime 1800 the minor
         * gets LOGIN_SUCCESS, which is held back, and then OPEN_ALERT_TIP, whose confirm releases
         * it.
         */
        if (remainTime <= 0) {
            notifyMessageInternal(
                ComplianceMessage.PERIOD_RESTRICT, TapComplianceSettings.generateAlertMessage(
                    remainTime,
                    title,
                    description
                )
            )
        } else {
            notifyMessageInternal(ComplianceMessage.LOGIN_SUCCESS)
            notifyMessageInternal(
                ComplianceMessage.OPEN_ALERT_TIP, TapComplianceSettings.generateAlertMessage(
                    remainTime,
                    title,
                    description
                )
            )
        }
    }

    /**
     * 获取游戏内支付信息
     */
    fun checkPayment(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>? = null) {
        // Returns without calling the callback when no user is bound.
        if (UserModel.currentUser == null) {
            return
        }
        PaymentApi.checkPayment(amount, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(data: CheckPaymentResult) {
                // The caller hears the result first. A limit dialog follows only when status is
                // false, and it has no callback.
                callback?.onSuccess(data)
                if (!data.status) {
                    showReminderDialog(
                        type = HealthReminderConstants.TYPE_PAY_LIMIT,
                        title = data.title,
                        message = data.description,
                        buttonText = activity.getString(R.string.compliance_return_game)
                    )
                }
            }

            override fun onFail(exception: TapTapException) {
                callback?.onFail(exception)
            }
        })
    }

    /**
     * 提交游戏内支付
     */
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>? = null) {
        // Returns without calling the callback when no user is bound.
        if (UserModel.currentUser == null) {
            return
        }
        PaymentApi.submitPayment(amount, object : TapTapCallback<JsonElement> {
            override fun onSuccess(data: JsonElement) {
                callback?.onSuccess(data)
            }

            override fun onFail(exception: TapTapException) {
                callback?.onFail(exception)
            }
        })
    }

    private fun fetchUserAntiConfig(state: IdentityVerifyState, callback: TapTapCallback<IdentityVerifyState>) {
        // Fills in the passed state object in place and hands the same object back on success.
        ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
            override fun onFail(exception: TapTapException) {
                // The game gets the network error first, which ends the attempt, and then the
                // caller is told.
                notifyMessageInternal(ComplianceMessage.INVALID_CLIENT_OR_NETWORK_ERROR, mapOf(BundleKey.DESCRIPTION to "网络异常，请稍后重试"))
                callback.onFail(exception)
            }

            override fun onSuccess(result: UserAntiConfig) {
                val realNameState = result.realNameState ?: return
                val ageLimit = realNameState.ageLimit ?: return
                // 优先使用实名拿到的年龄，否则使用防沉迷下发的结果判断是否成年
                val ageLimitValue = ageLimit.toInt()
                // A non-negative age is kept as is, for example 8 stays 8. At -1 the adult flag
                // decides: true gives 110, anything else gives 100. currentAgeLimit reads both of
                // those back as -1.
                if (ageLimitValue > -1) {
                    state.ageLimit = ageLimitValue
                } else {
                    state.ageLimit = if (realNameState.isAdult() == true) 110 else 100
                }
                // The policy heartbeat interval is used when the server sends one; otherwise
                // HEARTBEAT_INTERVAL.
                TimingModel.timingInterval = result.antiAddiction?.policyHeartbeatInterval ?: HEARTBEAT_INTERVAL
                // A fresh 32-character play session per bind; the duration extras report it.
                PlayLogModel.sessionId = getRandomString(32) // 生成随机的 sessionId
                // 年龄检查不通过时不允许进入游戏
                if (result.ageCheckResult?.allow != true) {
                    notifyMessageInternal(ComplianceMessage.AGE_LIMIT)
                    callback.onFail(TapTapException("age check result: not allow"))
                } else {
                    callback.onSuccess(state)
                }
            }
        })
    }

}

/**
 * The numeric order matters, because attach checks use <= and >= against these values.
 */
private const val ATTACH_STATE_ATTACHING = 0
private const val ATTACH_STATE_ATTACHED = 1
private const val ATTACH_STATE_DETACHED = -1
internal const val UNLIMITED_AGE_VALUE = -1 // 特殊值 -1，表示没有年龄限制
