package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A heartbeat's answer: the seconds left to play, and optional alert texts.
 */
@Serializable
data class CheckPlayResult(
    @SerialName("remain_time")
    val remainTime: Int = 0,
    @SerialName("title")
    val title: String? = null,
    @SerialName("description")
    val description: String? = null
)
