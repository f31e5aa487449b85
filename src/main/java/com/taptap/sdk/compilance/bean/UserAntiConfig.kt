/*
 * The user's anti-addiction config, decoded with every section optional and null when absent.
 * UserModel keeps it; PlayLogModel reads the policy fields and the local time range from it.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's anti-addiction config, fetched by token.
 */
@Serializable
data class UserAntiConfig(
    @SerialName("real_name_state")
    val realNameState: RealNameState? = null,
    @SerialName("anti_addiction")
    val antiAddiction: AntiAddiction? = null,
    @SerialName("age_check_result")
    val ageCheckResult: AgeCheckResult? = null,
    @SerialName("local")
    val local: Local? = null
) {
    /**
     * The user's real-name state; both fields stay null when the server leaves them out.
     */
    @Serializable
    data class RealNameState(
        // The real age bracket as text, "-1" when unknown.
        @SerialName("age_limit")
        val ageLimit: String? = null,
        @SerialName("is_adult")
        val adult: Boolean? = null
    ) {
        /**
         * Returns the raw flag, so null means unknown rather than a minor.
         */
        fun isAdult(): Boolean? = adult
    }

    /**
     * PlayLogModel treats the policy as local only when policyActive equals the time-range mode
     * and policyModel equals the local strategy.
     */
    @Serializable
    data class AntiAddiction(
        @SerialName("policy_active")
        val policyActive: String? = null,
        @SerialName("policy_model")
        val policyModel: String? = null,
        @SerialName("policy_heartbeat_interval")
        val policyHeartbeatInterval: Int? = null
    )

    /**
     * The age check outcome; null when absent.
     */
    @Serializable
    data class AgeCheckResult(
        @SerialName("allow")
        val allow: Boolean? = null
    )
}
