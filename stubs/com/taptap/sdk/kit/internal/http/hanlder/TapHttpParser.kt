// Stand-in for the SDK kit's answer parser (outside code that can't be had here): turns the answer's
// data object into T, or null when it can't.
package com.taptap.sdk.kit.internal.http.hanlder

import kotlinx.serialization.json.JsonObject

interface TapHttpParser<T : Any> {
    fun parse(data: JsonObject?): T?

    class SdkDefaultParser<T : Any>(private val block: (JsonObject?) -> T?) : TapHttpParser<T> {
        override fun parse(data: JsonObject?): T? = block(data)
    }
}
