// Stand-in for the SDK kit's open-log reporter (outside code that can't be had here).
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
