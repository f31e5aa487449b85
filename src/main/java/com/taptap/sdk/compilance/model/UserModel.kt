package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal

/**
 * The bound user and its anti-addiction config.
 */
object UserModel {

    @Volatile
    var currentUser: UserInfo? = null
        private set

    @Volatile
    var currentUserAntiConfig: UserAntiConfig? = null
        private set

    /**
     * Binds the verified token under the game's user id, so requests carry it from now on.
     */
    internal fun updateIdentifyState(state: IdentityVerifyState) {
        currentUser = UserInfo(TapComplianceInternal.userId, state.ageLimit, state.accessToken)
    }

    fun updateCurrentUserInfo(userInfo: UserInfo) {
        currentUser = userInfo
    }

    fun updateUserAntiConfig(config: UserAntiConfig) {
        currentUserAntiConfig = config
    }

    fun unbindUser() {
        currentUser = null
        currentUserAntiConfig = null
    }

    fun getHolidaySet(): Set<String> = currentUserAntiConfig?.local?.timeRange?.holidays?.toSet() ?: emptySet()
}
