/*
 * Wraps an optional time-range config read from the JSON key time_range, which is null when the
 * key is absent.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Local(
    @SerialName("time_range")
    val timeRange: TimeRangeConfig? = null
)
