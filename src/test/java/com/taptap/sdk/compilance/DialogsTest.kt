/*
 * Robolectric tests of the authorization, manual-entry, reminder and under-review dialogs, run
 * against the compliance server that ComplianceTestBase starts. Each test calls startupWithTapTap
 * for a user id, waits for a dialog by its exact title, and clicks its buttons. It then waits for
 * the codes the game callback records, or counts server requests. The adult and minor card numbers
 * are what the tests pass to login and to the manual form, and they set which age rules the player
 * meets.
 */
package com.taptap.sdk.compilance

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.EditText
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.login.TapTapLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServices

class DialogsTest : ComplianceTestBase() {
    private val adult = "110101200001011234"
    private val minor = "110101201201011234"
    /**
     * Path of the quick-authorization request; tests count server requests whose text contains it.
     */
    private val quick = "/real-name/v1/anti-addiction-token-taptap"

    /**
     * A var, so underReviewEndsStartup can move to a new user id between startups.
     */
    private var user = "d1"

    private fun startup() = TapComplianceInternal.startupWithTapTap(activity, user)

    private fun dialog(title: String): AlertDialog {
        // Matches the exact title, so the wait passes only when the expected dialog is the one
        // showing, not an earlier one.
        waitUntil(title) { showingDialog()?.let { shadowOf(it).title.toString() == title } == true }
        return showingDialog()!!
    }

    private fun authDialog(): AlertDialog {
        startup()
        return dialog("实名认证")
    }

    private fun manualDialog(): AlertDialog {
        // The wait looks for the name field rather than a title, because the manual form uses the
        // same title resource as the authorization dialog.
        authDialog().getButton(BUTTON_NEUTRAL).performClick()
        waitUntil("manual dialog") { showingDialog()?.findViewById<EditText>(R.id.compliance_name) != null }
        return showingDialog()!!
    }

    private fun AlertDialog.submit(name: String, card: String) {
        requireViewById<EditText>(R.id.compliance_name).setText(name)
        requireViewById<EditText>(R.id.compliance_id_card).setText(card)
        getButton(BUTTON_POSITIVE).performClick()
    }

    private fun AlertDialog.press(which: Int, code: Int) {
        getButton(which).performClick()
        // Each press waits for its code and fails after waitUntil's default timeout if the code
        // never arrives.
        waitUntil("code $code") { code in codes }
    }

    // Quick authorization with a listed login binds the adult: 500.
    @Test
    fun quickAuthorizationBinds() {
        val dialog = authDialog()
        login(adult)
        dialog.press(BUTTON_POSITIVE, 500)
        assertFalse(dialog.isShowing)
        // Exactly one quick request shows there is no retry when the clock is right.
        assertEquals(1, server.requests.count { quick in it })
    }

    // A clock 10 minutes off is answered invalid_time; the one retry binds.
    @Test
    fun quickAuthorizationRetriesOnceOnInvalidTime() {
        val dialog = authDialog()
        login(adult)
        TapTime.offsetMillis = 10 * 60 * 1000L
        dialog.press(BUTTON_POSITIVE, 500)
        // Two requests are the first try plus exactly one retry after the shifted clock.
        assertEquals(2, server.requests.count { quick in it })
    }

    // No manual entry button when the config disables it.
    @Test
    fun manualEntryOnlyWhenConfigEnablesIt() {
        server.settings.manualAuthEnable = false
        // ?.isShown == true treats a missing button and a hidden one alike as absent.
        assertFalse(authDialog().getButton(BUTTON_NEUTRAL)?.isShown == true)
    }

    // Jobs 4, 5: cancel is tracked with no code; closing either dialog sends 9002.
    @Test
    fun cancelIsTrackedAndCloseSends9002() {
        // cancel() goes through onCancel, which reports no code; the only trace is a business log
        // entry named cancel.
        authDialog().cancel()
        waitUntil("cancel tracked") { StandInServices.businessLogs.any { it.first == "cancel" } }
        settle()
        assertTrue(codes.isEmpty())
        authDialog().press(BUTTON_NEGATIVE, 9002)
        // received is cleared so the second 9002 is waited for anew and not matched by the first
        // close.
        received.clear()
        manualDialog().press(BUTTON_NEGATIVE, 9002)
    }

    // An empty name is refused and the dialog stays; name and card bind the adult: 500.
    @Test
    fun manualEntryRefusesEmptyNameThenBinds() {
        val dialog = manualDialog()
        // An empty name gets the failure toast while the dialog stays open for a second try.
        dialog.submit("", adult)
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "实名信息有误，请检查后重试" }
        assertTrue(dialog.isShowing)
        dialog.submit("张三", adult)
        waitUntil("500") { 500 in codes }
        assertFalse(dialog.isShowing)
    }

    // A minor's 1095 reminder shows the config texts and "进入游戏" sends 500; then a 1005 limit.
    @Test
    fun minorReminderEntersGameThenPaymentLimit() {
        login(minor)
        startup()
        val reminder = dialog("健康游戏提示")
        // Rounds up to whole minutes: 61 seconds left shows 2, and 60 shows 1.
        val minutes = (TapComplianceInternal.remainingTime + 59) / 60
        assertEquals("您今日游戏时间还剩余 $minutes 分钟", shadowOf(reminder).message.toString())
        assertEquals("进入游戏", reminder.getButton(BUTTON_POSITIVE).text.toString())
        // Settling and then finding no codes shows the reminder sends nothing before its button is
        // pressed.
        settle()
        assertTrue(codes.isEmpty())
        reminder.press(BUTTON_POSITIVE, 500)
        TapComplianceInternal.checkPayment(activity, 6000)
        val limit = dialog("健康消费提示")
        assertTrue(shadowOf(limit).message.toString().startsWith("根据国家相关规定，您当前为 8 周岁以上未满 16 周岁"))
        assertEquals("返回游戏", limit.getButton(BUTTON_POSITIVE).text.toString())
    }

    // With showSwitchAccount on, the reminder's "切换账号" button sends 1001.
    @Test
    fun reminderSwitchAccountSends1001() {
        TapComplianceInternal.showSwitchAccount = true
        login(minor)
        startup()
        val negative = dialog("健康游戏提示").getButton(BUTTON_NEGATIVE)
        assertEquals("切换账号", negative.text.toString())
        negative.performClick()
        waitUntil("1001") { 1001 in codes }
    }

    // A card under review opens the under-review dialog (quick authorization, the login route, then manual
    // entry for a new user without a login); its button ends startup.
    @Test
    fun underReviewEndsStartup() {
        server.settings.waitingCards += adult
        val auth = authDialog()
        login(adult)
        auth.getButton(BUTTON_POSITIVE).performClick()
        // Route 0 follows the quick click, route 1 starts up again with the same login, and route
        // 2 submits the manual form as user d2 with no login. Each route must end on the review
        // dialog.
        repeat(3) { route ->
            val review = dialog("实名认证审核中")
            assertEquals("您的实名信息正在审核中，审核通过后即可进入游戏。", shadowOf(review).message.toString())
            assertEquals("我知道了", review.getButton(BUTTON_POSITIVE).text.toString())
            review.getButton(BUTTON_POSITIVE).performClick()
            waitUntil("review closed") { !review.isShowing }
            if (route == 0) startup()
            if (route == 1) {
                TapTapLogin.currentAccessToken = null
                user = "d2"
                manualDialog().submit("李四", adult)
            }
        }
        // None of the three routes reports a code to the game; the review button only ends
        // startup.
        assertTrue(codes.isEmpty())
    }
}
