// Stand-in for the SDK kit's core service (outside code that can't be had here); stubs/standin holds
// an implementation for the host part.
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface CoreService {
    fun setGameUserId(userId: String)

    fun obtainOpenlog(module: String, version: String): ITapOpenlog?
}
