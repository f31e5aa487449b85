// Stand-in for the SDK kit's retry policy (outside code that can't be had here): a request that
// failed to connect or read is repeated after the backoff handler's delays; answers are not.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.http.TapHttpBackoffHandler
import java.io.IOException

interface TapHttpRetry {
    /** The delay before the next attempt, or null for none. */
    fun retryDelay(error: Throwable, retry: Int): Long?

    class SdkDefault(private val backoffHandler: TapHttpBackoffHandler) : TapHttpRetry {
        override fun retryDelay(error: Throwable, retry: Int): Long? =
            if (error is IOException) backoffHandler.delayFor(retry) else null
    }
}
