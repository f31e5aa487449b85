package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status is true when the payment may be made; the texts explain a refusal.
 */
@Serializable
data class CheckPaymentResult(
    @SerialName("status")
    val status: Boolean = false,
    @SerialName("title")
    val title: String = "",
    @SerialName("description")
    val description: String = ""
)
