/*
 * Sends compliance debug, info and error messages to TapLogger under the one shared tag held in
 * LOGGER_TAG.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger

const val LOGGER_TAG = "TapComplianceLog"

internal fun logDebug(msg: String) {
    TapLogger.logd(LOGGER_TAG, msg)
}

@PublishedApi
internal fun logInfo(msg: String) {
    TapLogger.logi(LOGGER_TAG, msg)
}

internal fun logError(msg: String?, t: Throwable) {
    TapLogger.loge(LOGGER_TAG, msg, t)
}
