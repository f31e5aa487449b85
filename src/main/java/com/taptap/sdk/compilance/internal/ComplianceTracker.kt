/*
 * Builds business-log events for the compliance flow and sends them through an openlog reporter
 * obtained from the injected CoreService. Each track method puts func_name into a string map, and
 * every method except trackInit also adds session_id and the caller's params. The map is
 * serialized to JSON and reported under one action name as a single "args" entry. The reporter is
 * created lazily on the first report, so Koin must be able to supply CoreService by then.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.CoreService
import kotlinx.serialization.encodeToString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

//埋点上报
private const val ACTION_INIT = "init"
/**
 * These values become the action name passed to reportBusinessLog, one per tracking method.
 */
private const val ACTION_START = "start"
private const val ACTION_SUCCESS = "success"
private const val ACTION_FAIL = "fail"
private const val ACTION_CANCEL = "cancel"

/**
 * 防沉迷业务埋点上报
 */
internal object ComplianceTracker : KoinComponent {
    /**
     * Resolved by Koin on first access, not when the object is loaded.
     */
    private val coreService: CoreService by inject()

    /**
     * log 上报实现
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        // Evaluated once, on the first report; a null result is kept, so every later event is only
        // logged locally.
        coreService.obtainOpenlog("TapCompliance", "4.5.0")
    }

    /**
     * 业务日志上报
     */
    private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
        // Logs locally before reporting, so events still appear in the log when loggerHelper is
        // null.
        logInfo("reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(action, params)
    }

    /**
     * 调起 sdk 触发时上报
     */
    internal fun trackInit() {
        val newParams = mutableMapOf("func_name" to "init")
        val args = try {
            // On a serialization exception the error is logged and the fixed text "json convert
            // error" is sent as args, so the event is still reported.
            TapJson.json.encodeToString<Map<String, String>>(newParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(ACTION_INIT, mapOf("args" to args))
    }

    /**
     * 启动防沉迷 function 执行时上报
     */
    internal fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val newParams = mutableMapOf<String, String>()
        newParams["func_name"] = funcName
        newParams["session_id"] = sessionId
        // Caller params are added after func_name and session_id, so a params entry such as
        // session_id=x replaces the sessionId argument.
        newParams.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(newParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(ACTION_START, mapOf("args" to args))
    }

    /**
     * 启动防沉迷 function 成功时上报
     */
    internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val newParams = mutableMapOf<String, String>()
        newParams["func_name"] = funcName
        newParams["session_id"] = sessionId
        newParams.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(newParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(ACTION_SUCCESS, mapOf("args" to args))
    }

    /**
     * 启动防沉迷 function 失败时上报
     */
    internal fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        val newParams = mutableMapOf<String, String>()
        newParams["func_name"] = funcName
        newParams["session_id"] = sessionId
        newParams.putAll(params)
        if (errorCode != null) {
            // Only null is left out; an errorCode of 0 is still sent as "0".
            newParams["error_code"] = errorCode.toString()
        }
        if (errorMessage != null) {
            // Set after params, so it overrides any error_msg the caller passed in params.
            newParams["error_msg"] = errorMessage
        }
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(newParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(ACTION_FAIL, mapOf("args" to args))
    }

    /**
     * 防沉迷 function 用户取消时上报
     */
    internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val newParams = mutableMapOf<String, String>()
        newParams["func_name"] = funcName
        newParams["session_id"] = sessionId
        // Same order as the other methods: params can replace func_name or session_id.
        newParams.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(newParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        // Reported under the cancel action with the same single args entry as the others.
        reportBizLog(ACTION_CANCEL, mapOf("args" to args))
    }

}
