// Stand-in for the sign-in module (outside code that can't be had here). It holds the current
// login, none until the host part gives one (or the system properties login.kid and login.macKey
// do), and authorizes by handing it back, failing when there is none.
package com.taptap.sdk.login

import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException

data class AccessToken(val kid: String, val macKey: String)

object TapTapLogin {
    @Volatile
    var currentAccessToken: AccessToken? = System.getProperty("login.kid")?.let {
        AccessToken(it, System.getProperty("login.macKey").orEmpty())
    }

    fun authorize(callback: TapTapCallback<AccessToken>) {
        val token = currentAccessToken
        if (token != null) callback.onSuccess(token) else callback.onFail(TapTapException("not signed in"))
    }
}
