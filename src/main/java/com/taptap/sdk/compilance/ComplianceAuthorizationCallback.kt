/*
 * Outcomes of the real-name authorization flow: manual entry, success, cancel, close, review.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

internal interface ComplianceAuthorizationCallback {
    fun goToRealNameManual(isManual: Boolean)

    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun onCancel()

    fun onCloseRealName()

    fun goToUnderReview()
}
