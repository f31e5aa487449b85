/*
 * Serializable request body holding a name and an ID card value; both default to empty strings,
 * and idCard uses the serialized key idcard.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentityVerifyRequestParams(
    val name: String = "",
    @SerialName("idcard")
    val idCard: String = ""
)
