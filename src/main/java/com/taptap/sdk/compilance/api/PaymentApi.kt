/*
 * Sends two anti-addiction payment requests: one checks whether an amount may be paid, and the
 * other submits a paid amount. Each method builds a request from netApi on a coroutine started by
 * runAsync, adds a test_mode query in test environments and the current user's token header, then
 * sends it through TapHttpCall with a parser and a retry policy. Results are handed back on the
 * main thread through dispatchMain. An expired token is reported through the compliance message
 * channel instead of the caller's callback, so the callback gets no call in that case.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.constants.ComplianceMessage
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.logInfo
import com.taptap.sdk.compilance.internal.netApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import org.json.JSONObject

object PaymentApi {

    /**
     * Returns the Job from runAsync so the caller can cancel the request; the amount goes out as a
     * string query value, so 500 becomes amount=500.
     */
    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>): Job {
        return runAsync {
            val param = netApi.get("/anti-addiction/v1/payable")
            param.addQuery("amount", amount.toString())
            if (TapComplianceInternal.isTestEnvironment()) {
                param.addQuery("test_mode", "1")
            }
            // With no signed-in user an empty string is passed as the token value; tokenParam is
            // then used both as the request and as the source of the retry policy's backoff
            // handler.
            val tokenParam = param.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.currentUser?.accessToken ?: ""
            )
            TapHttpCall(
                tokenParam,
                TapHttpParser.SdkDefaultParser<CheckPaymentResult> { data ->
                    var result: CheckPaymentResult? = null
                    // A null payload, or one that fails to decode, leaves result null; the decode
                    // error is only logged and not rethrown.
                    if (data != null) {
                        try {
                            val json = TapJson.json
                            result = json.decodeFromJsonElement(
                                json.serializersModule.serializer<CheckPaymentResult>(),
                                data
                            )
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                        }
                    }
                    result
                },
                TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
            ).enqueueResult()
                .onSuccess {
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }.onFailure {
                    dispatchMain {
                        // A token-expiry failure is turned into a TOKEN_EXPIRED notification and
                        // onFail is not called, while any other failure reaches onFail.
                        if (it.isTokenExpired()) {
                            TapComplianceInternal.notifyMessageInternal(ComplianceMessage.TOKEN_EXPIRED)
                        } else {
                            callback.onFail(TapTapException("checkPayment failed, cause $it"))
                        }
                    }
                }
        }
    }

    /**
     * Works like checkPayment, but sends the amount as a JSON body and returns the undecoded
     * response element.
     */
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>): Job {
        return runAsync {
            // The amount is written as a number, giving a body such as {"amount":500}, which is
            // then parsed back into bodyJson.
            val body = JSONObject().apply {
                put("amount", amount)
            }.toString()
            val param = netApi.postJson("anti-addiction/v1/payment-submit")
            val bodyJson = JSONObject(body)
            if (TapComplianceInternal.isTestEnvironment()) {
                param.addQuery("test_mode", "1")
            }
            param.addBody(bodyJson)
            // The logged text contains the full request body, including the amount.
            logInfo("TapComplianceApi post: body=$bodyJson")
            val tokenParam = param.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.currentUser?.accessToken ?: ""
            )
            TapHttpCall(
                tokenParam,
                TapHttpParser.SdkDefaultParser<JsonElement> { data ->
                    var result: JsonElement? = null
                    if (data != null) {
                        try {
                            val json = TapJson.json
                            // Decoding into JsonElement keeps the response structure as it is, so
                            // any payload shape is accepted.
                            result = json.decodeFromJsonElement(
                                json.serializersModule.serializer<JsonElement>(),
                                data
                            )
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                        }
                    }
                    result
                },
                TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
            ).enqueueResult()
                .onSuccess {
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }.onFailure {
                    dispatchMain {
                        if (it.isTokenExpired()) {
                            TapComplianceInternal.notifyMessageInternal(ComplianceMessage.TOKEN_EXPIRED)
                        } else {
                            // The exception message carries the string form of the failure so the
                            // caller can see the cause.
                            callback.onFail(TapTapException("submitPayment failed, cause $it"))
                        }
                    }
                }
        }
    }
}
