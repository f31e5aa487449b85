package com.taptap.sdk.compilance.service

import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.compilance.internal.TapComplianceInternal

internal class ComplianceServiceImpl : ComplianceService {

    // The user's age range as text, or null while it is unknown (-1).
    override fun getAgeRangeScope(): String? =
        TapComplianceInternal.userAgeRange.takeIf { it != -1 }?.toString()

    override fun withUserAgeInfo(isAdult: Boolean) {
        TapComplianceInternal.withUserAgeInfo = isAdult
    }
}
