// Stand-in for the SDK initializer's API (outside code that can't be had here): the SDK core loads
// each module's ModuleFactory through Koin and calls the ModuleInitializer named for the module.
package com.taptap.sdk.initializer.api

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import org.koin.core.module.Module

interface ModuleInitializer {
    fun initialize(context: Context, options: TapTapSdkOptions)
}

interface ModuleFactory {
    fun create(): Module
}

object Initializers {
    const val COMPLIANCE = "compliance"
}
