/*
 * Decodes an upgrade-token response body into IdentityVerifyState with the shared TapJson
 * settings, using the same steps as the identity-verify decoder.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonObject

// Yields null when the body is missing or cannot be decoded.
internal val upgradeTokenStateDecoder: (JsonObject?) -> IdentityVerifyState? = { jsonObject ->
    jsonObject?.let {
        try {
            val json = TapJson.json
            json.decodeFromJsonElement(json.serializersModule.serializer<IdentityVerifyState>(), it)
        } catch (e: Exception) {
            // A decoding exception is logged and turned into a null state instead of being
            // rethrown.
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
