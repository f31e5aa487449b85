// Stand-in for the open-log module's service (outside code that can't be had here); stubs/standin
// holds an implementation for the host part.
package com.taptap.sdk.openlog.api

interface OpenLogService {
    fun setExtraAppDurationParams(params: Map<String, String>)
}
