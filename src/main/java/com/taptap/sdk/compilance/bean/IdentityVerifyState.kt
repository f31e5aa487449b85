/*
 * Models an identity-verification result read from JSON, with its string status values defined as
 * constants.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val VERIFY_STATE_FAILED = "failed"
const val VERIFY_STATE_SUCCESS = "pass"
const val VERIFY_STATE_WAITING = "waiting"

/**
 * Missing JSON fields default to a failed status, an empty token and an age limit of 0.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("status")
    var verifyState: String = VERIFY_STATE_FAILED,
    @SerialName("anti_addiction_token")
    var accessToken: String = "",
    @SerialName("age_limit")
    var ageLimit: Int = 0

)
