// Stand-in for the SDK's repackaged okio ByteString (outside code that can't be had here), handed
// on to okio itself.
package com.taptap.sdk.okio

import java.nio.charset.Charset
import okio.ByteString.Companion.encode as okioEncode

class ByteString private constructor(private val bytes: okio.ByteString) {
    fun md5(): ByteString = ByteString(bytes.md5())

    fun hex(): String = bytes.hex()

    override fun toString(): String = bytes.hex()

    companion object {
        fun String.encode(charset: Charset): ByteString = ByteString(okioEncode(charset))
    }
}
