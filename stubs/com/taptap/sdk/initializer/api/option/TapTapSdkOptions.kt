// Stand-in for the SDK initializer's options (outside code that can't be had here).
package com.taptap.sdk.initializer.api.option

data class TapTapSdkOptions(
    val clientId: String = "",
    val region: Int = 0,
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true,
)
