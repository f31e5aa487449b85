package com.taptap.sdk.compilance

import android.app.Activity
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapLogin
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Steps the compliance tests share: a player's token and a binding as a game makes it.

/** An id card of someone [age] years old (two days past the birthday, so a zone shift keeps the age). */
fun idCardOfAge(age: Int): String =
    "110101" + LocalDate.now().minusYears(age.toLong()).minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE) + "0011"

/** A token for a player of [age] from the manual real-name route, as game user [user]. */
fun ComplianceTestBase.tokenForAge(age: Int, user: String = "player-1"): String {
    TapComplianceInternal.userId = user
    TapTapKit.gameUserId = user
    var token: String? = null
    IdentityVerifyApi.requestIdentityVerifyInfoManually("张三", idCardOfAge(age), object : TapTapCallback<IdentityVerifyState> {
        override fun onSuccess(result: IdentityVerifyState) { token = result.accessToken }
        override fun onFail(exception: TapTapException) { token = "" }
    })
    waitUntil("a token") { token != null }
    return token!!
}

/** A current login whose account the server knows with [card]. */
fun ComplianceTestBase.login(card: String) {
    TapTapLogin.currentAccessToken = AccessToken("kid1", "mac1")
    server.settings.loginAccounts["kid1"] = card
}

/** The game activity a startup leaves to the module for its dialogs. */
fun useGameActivity(activity: Activity?) = TapComplianceInternal::class.java.getDeclaredField("gameActivity")
    .apply { isAccessible = true }.set(TapComplianceInternal, activity?.let { WeakReference(it) })

/** Binds a new player of [age] after a startup, and returns the token. */
fun ComplianceTestBase.bindPlayer(age: Int, user: String = "player-1"): String {
    val token = tokenForAge(age, user)
    useGameActivity(activity)
    TapComplianceInternal.bindUser(token)
    return token
}
