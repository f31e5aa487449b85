// Stand-in for the SDK kit's JSON helper (outside code that can't be had here), on kotlinx.serialization.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    inline fun <reified T> toJson(value: T): String? = runCatching { json.encodeToString(value) }.getOrNull()

    inline fun <reified T> fromJson(text: String): T? = runCatching { json.decodeFromString<T>(text) }.getOrNull()
}
