/*
 * Serializable request body carrying one integer amount, which has no default.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.Serializable

@Serializable
internal data class SubmitPaymentRequestParams(
    val amount: Int
)
