/*
 * Builds the Koin module that registers ComplianceInitializer as a singleton ModuleInitializer and
 * ComplianceServiceImpl as the singleton ComplianceService.
 */
package com.taptap.sdk.compilance.di

import androidx.annotation.Keep
import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.compilance.service.ComplianceServiceImpl
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleFactory
import com.taptap.sdk.initializer.api.ModuleInitializer
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Hosts the Compliance ModuleInitializer and ComplianceService.
 */
@Keep
class ComplianceModuleFactory : ModuleFactory {
  override fun create() = module {
    // The named qualifier keeps this initializer separate from other modules' ModuleInitializer
    // singletons.
    single<ModuleInitializer>(named(Initializers.COMPLIANCE)) { ComplianceInitializer() }
    single<ComplianceService> { ComplianceServiceImpl() }
  }
}
