/*
 * Fetches two compliance configurations, the per-user anti-addiction settings and the global
 * real-name settings, from the compliance network API inside runAsync, and returns that Job. Each
 * request adds test_mode=1 in the test environment and sends the current user's access token as a
 * header, or an empty string when there is no user. Successful results are cached in
 * TapComplianceSettings. On failure, a cached copy is returned as a success only when the error is
 * a server error. Callbacks are always invoked through dispatchMain.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.constants.ComplianceMessage
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.extensions.isServerError
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

object ConfigApi {

    /**
     * Unlike the real-name request, this one adds platform=android. On success, the config is
     * cached and pushed into UserModel before the callback is dispatched.
     */
    fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>): Job = runAsync {
        logInfo("fetchUserAntiConfig: hasToken=${UserModel.currentUser?.accessToken != null}")
        val param = netApi.get("/anti-addiction/v1/get-config-by-token")
        param.addQuery("platform", "android")
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        val httpParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: ""
        )
        val call = TapHttpCall(
            httpParam,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                var config: UserAntiConfig? = null
                if (jsonObject != null) {
                    try {
                        config = TapJson.json.decodeFromJsonElement<UserAntiConfig>(jsonObject)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                config
            },
            TapHttpRetry.SdkDefault(httpParam.backoffHandler)
        )
        // The onSuccess and onFailure handlers run in the async block. Only the callback work is
        // moved to the main thread.
        val result = call.enqueueResult()
        result.onSuccess {
            TapComplianceSettings.cacheUserAntiConfig(it)
            UserModel.updateUserAntiConfig(it)
            dispatchMain {
                callback.onSuccess(it)
            }
        }
        result.onFailure {
            dispatchMain {
                val cache = TapComplianceSettings.getCachedUserAntiConfig()
                // An expired token takes precedence: it posts TOKEN_EXPIRED and never calls the
                // callback. A server error with a cached config succeeds with that cache. Any
                // other failure, including a server error with no cache, goes to onFail.
                if (it.isTokenExpired()) {
                    TapComplianceInternal.notifyMessageInternal(ComplianceMessage.TOKEN_EXPIRED)
                } else if (it.isServerError() && cache != null) {
                    callback.onSuccess(cache)
                } else {
                    callback.onFail(TapTapException("fetch user anti config error, detail=$it"))
                }
            }
        }
    }

    fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>): Job = runAsync {
        val param = netApi.get("/real-name/v1/get-global-config")
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        val httpParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: ""
        )
        val call = TapHttpCall(
            httpParam,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                var config: RealNameConfig? = null
                if (jsonObject != null) {
                    try {
                        config = TapJson.json.decodeFromJsonElement<RealNameConfig>(jsonObject)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                config
            },
            TapHttpRetry.SdkDefault(httpParam.backoffHandler)
        )
        val result = call.enqueueResult()
        result.onSuccess {
            // The callback is dispatched before the config is cached and stored in realNameConfig,
            // which is the reverse of the order in fetchUserAntiConfig.
            dispatchMain {
                callback.onSuccess(it)
            }
            TapComplianceSettings.cacheRealNameConfig(it)
            TapComplianceSettings.realNameConfig = it
        }
        result.onFailure {
            // The cache is read in the async block before dispatching, whereas the user-config
            // path reads it inside dispatchMain.
            val cache = TapComplianceSettings.getCachedRealNameConfig()
            dispatchMain {
                if (cache != null && it.isServerError()) {
                    // 获取失败使用缓存的配置, 缓存也要起作用
                    TapComplianceSettings.realNameConfig = cache
                    callback.onSuccess(cache)
                } else {
                    // When the error has no message, toString on null turns the text into the
                    // literal "null".
                    callback.onFail(TapTapException(it.message.toString()))
                }
            }
        }
    }

}
