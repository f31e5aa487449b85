/*
 * Copies the compliance settings from the SDK options into the shared TapComplianceInternal
 * object, records an init event, logs the stored values and then sets the companion's initialized
 * flag. When the region equals 1 it returns before any of these steps, so the settings are left
 * untouched and initialized stays false.
 */
package com.taptap.sdk.compilance.di

import android.content.Context
import com.taptap.sdk.compilance.internal.ComplianceTracker
import com.taptap.sdk.compilance.internal.LOGGER_TAG
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.initializer.api.ModuleInitializer
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger

class ComplianceInitializer : ModuleInitializer {

  companion object {
    internal var initialized: Boolean = false
  }

  override fun initialize(context: Context, options: TapTapSdkOptions) {
    if (options.region == 1) return
    TapComplianceInternal.apply {
      showSwitchAccount = options.showSwitchAccount
      withUserAgeInfo = options.useAgeRange
      clientId = options.clientId
      regionType = options.region
    }

    ComplianceTracker.trackInit()

    TapLogger.logi(
      LOGGER_TAG,
      "TapCompliance init: showSwitchAccount=${TapComplianceInternal.showSwitchAccount}, withUserAgeInfo=${TapComplianceInternal.withUserAgeInfo}, clientId=${TapComplianceInternal.clientId}, regionType=${TapComplianceInternal.regionType}",
    )

    // This is set last, so the flag is true only once the settings above are stored and the init
    // event has been recorded.
    initialized = true
  }
}
