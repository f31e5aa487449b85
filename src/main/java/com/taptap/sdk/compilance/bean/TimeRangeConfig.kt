/*
 * The decoded form of the local time-range policy. Every field has a default, so missing keys
 * decode to null, an empty list or an empty string. PlayLogModel reads the start and end times and
 * the holidays.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The local time_range policy: alert texts, holiday dates (yyyy-MM-dd) and the allowed window
 * (HH:mm).
 */
@Serializable
data class TimeRangeConfig(
    @SerialName("text")
    val text: Text? = null,
    @SerialName("holidays")
    val holidays: List<String> = emptyList(),
    @SerialName("time_start")
    val timeStart: String = "",
    @SerialName("time_end")
    val timeEnd: String = ""
) {
    /**
     * The alert texts for allowing and for rejecting play, each null when absent.
     */
    @Serializable
    data class Text(
        @SerialName("allow")
        val allow: AlertText? = null,
        @SerialName("reject")
        val reject: AlertText? = null
    )

    /**
     * One alert's title and description; either may be null.
     */
    @Serializable
    data class AlertText(
        @SerialName("title")
        val title: String? = null,
        @SerialName("description")
        val description: String? = null
    )
}
