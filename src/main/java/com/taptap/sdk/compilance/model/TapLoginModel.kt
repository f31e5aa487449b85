package com.taptap.sdk.compilance.model

import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapLogin

/**
 * The current login, as the sign-in module holds it.
 */
internal object TapLoginModel {

    fun isTapLoggedIn(): Boolean = TapTapLogin.currentAccessToken != null

    /**
     * A token is usable when it has both its id and its MAC key; null checks the current login's.
     */
    fun checkAccessTokenLocally(token: AccessToken?): Boolean {
        val accessToken = token ?: TapTapLogin.currentAccessToken ?: return false
        return accessToken.kid.isNotEmpty() && accessToken.macKey.isNotEmpty()
    }
}
