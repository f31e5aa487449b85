/*
 * Receives a real-name verification result, or notice that the flow closed.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

internal interface RealNameVerifyCallback {
    fun onRealNameResult(result: IdentityVerifyState)

    fun onCloseRealName()
}
