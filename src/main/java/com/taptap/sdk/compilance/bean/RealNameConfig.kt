/*
 * Whether manual real-name entry is enabled; null when the server omits it.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealNameConfig(
    @SerialName("manual_auth_enable")
    val manualAuthEnable: Boolean? = null
)
