package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Decodes a response JSON object into an IdentityVerifyState for the SdkDefaultParser used by both
 * verification requests. It yields null for a null input and also when decoding throws; in that
 * case the exception is logged rather than propagated.
 */
internal val identityVerifyStateParser: (JsonObject?) -> IdentityVerifyState? =
    { jsonObject ->
        var state: IdentityVerifyState? = null
        if (jsonObject != null) {
            try {
                val json = TapJson.json
                state = json.decodeFromJsonElement(
                    json.serializersModule.serializer<IdentityVerifyState?>(),
                    jsonObject
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        state
    }
