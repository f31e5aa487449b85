package com.taptap.sdk.compilance

/**
 * Receives the compliance codes (see ComplianceMessage) that the game acts on.
 */
interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
