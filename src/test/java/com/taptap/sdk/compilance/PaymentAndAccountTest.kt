/*
 * Tests payment checks, payment submits, account switching, unbinding and compliance callback
 * registration against the module's global TapComplianceInternal state. Each payment call is
 * wrapped in an Answer, which records whatever the callback receives. Because results arrive
 * asynchronously, each test polls the Answer or the base's recorded codes with waitUntil before it
 * asserts anything. Players are bound through bindPlayer, which fetches a manual real-name token
 * for a given age and then calls bindUser with it.
 */
package com.taptap.sdk.compilance

import android.content.DialogInterface.BUTTON_POSITIVE
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.model.TimingModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PaymentAndAccountTest : ComplianceTestBase() {

    /** Keeps what a payment callback was given: the result or the failure. */
    private class Answer<T> : TapTapCallback<T> {
        /**
         * Volatile so that a write made by the callback is visible to the test thread, which reads
         * the value repeatedly inside waitUntil.
         */
        @Volatile
        var value: Any? = null
        /**
         * value stays null until either callback runs, so null means "not answered yet"; the token
         * tests rely on this to show a call never answered.
         */
        override fun onSuccess(result: T) { value = result }
        override fun onFail(exception: TapTapException) { value = exception }
    }

    /**
     * Returns the Answer at once without waiting; the activity is passed so that a refused payment
     * has somewhere to show its dialog.
     */
    private fun check(amount: Int) = Answer<CheckPaymentResult>().also { TapComplianceInternal.checkPayment(activity, amount, it) }
    private fun submit(amount: Int) = Answer<JsonElement>().also { TapComplianceInternal.submitPayment(amount, it) }
    private fun monthTotal(answer: Answer<JsonElement>): Long {
        waitUntil("submit answer") { answer.value != null }
        // The !! makes a missing month_total key fail the test. As traced below, submits of 3000
        // and then 2000 read back 3000 and then 5000, so each total includes the earlier submits.
        return (answer.value as JsonElement).jsonObject["month_total"]!!.jsonPrimitive.long
    }

    // A minor pays within the limit, is refused over it with the 1005 dialog; submits add up.
    @Test
    fun paymentsOfABoundMinor() {
        bindPlayer(16)
        // Binding a 16-year-old first shows a reminder dialog; clicking its positive button closes
        // it, so later showingDialog() checks see only payment dialogs.
        waitUntil("reminder") { showingDialog() != null }
        showingDialog()!!.getButton(BUTTON_POSITIVE).performClick()
        val allowed = check(5000)
        waitUntil("allowed") { allowed.value != null }
        assertTrue((allowed.value as CheckPaymentResult).status)
        // An allowed payment answers true and shows no dialog at all.
        assertNull(showingDialog())
        val refused = check(20000)
        // The wait is on the dialog, not the answer, so the cast on the next line depends on the
        // callback having run by the time the dialog appears.
        waitUntil("limit dialog") { showingDialog() != null }
        val result = refused.value as CheckPaymentResult
        val dialog = showingDialog()!!
        assertFalse(result.status)
        assertEquals("健康消费提示", shadowOf(dialog).title)
        assertEquals(result.description, shadowOf(dialog).message)
        assertTrue(result.description.contains("单次充值金额不得超过 100 元"))
        assertEquals("返回游戏", dialog.getButton(BUTTON_POSITIVE).text)
        assertEquals(3000L, monthTotal(submit(3000)))
        assertEquals(5000L, monthTotal(submit(2000)))
    }

    // Nothing is sent with no bound user; an expired token on a payment gives 9001 -> 1000.
    @Test
    fun paymentsWithoutAUsableToken() {
        // Records the request count before any user is bound, so the later comparison shows that
        // neither call reached the server.
        val sent = server.requests.size
        val early = listOf(check(100), submit(100))
        // settle lets pending work finish, so a late request or callback would be caught by the
        // asserts that follow.
        settle()
        assertEquals(sent, server.requests.size)
        assertTrue(early.all { it.value == null })
        // Runs once for each payment endpoint, and each round binds a fresh adult player before
        // that endpoint is set to fail.
        for ((path, pay) in listOf("payable" to { check(100) }, "payment-submit" to { submit(100) })) {
            bindPlayer(20)
            waitUntil("500") { codes.lastOrNull() == 500 }
            // 401 is the status that isTokenExpired treats as an expired token.
            server.settings.failures["/anti-addiction/v1/$path"] = 401
            val answer = pay()
            waitUntil("1000 after $path") { codes.lastOrNull() == 1000 }
            settle()
            // On an expired token the payment callback is never called; the module reports 1000
            // and empties the current token instead.
            assertNull(answer.value)
            assertEquals("", TapComplianceInternal.currentAccessToken)
        }
        // codes gathers entries across both rounds, so each round adds one 500 from binding and
        // one 1000 from the failure.
        assertEquals(listOf(500, 1000, 500, 1000), codes)
    }

    // SwitchAccount sends 1001 and unbindUser 1000; both drop the cached token and stop the timing.
    @Test
    fun switchAccountAndUnbindUser() {
        // Pairs each ending action with the code it must produce.
        for ((end, code) in listOf({ TapComplianceInternal.switchAccount() } to 1001, { TapComplianceInternal.unbindUser() } to 1000)) {
            val token = bindPlayer(20)
            // Waits until timing has started, so the later assertFalse shows that the ending
            // action stopped it.
            waitUntil("timing") { TimingModel.isTiming }
            assertEquals(token, TapComplianceSettings.getCachedAccessTokenV2())
            end()
            waitUntil("$code") { codes.last() == code }
            assertEquals("", TapComplianceSettings.getCachedAccessTokenV2())
            assertEquals("", TapComplianceInternal.currentAccessToken)
            assertFalse(TimingModel.isTiming)
        }
        assertEquals(listOf(500, 1001, 500, 1000), codes)
    }

    // A callback registered twice hears a code once; unregistered, it hears nothing.
    @Test
    fun callbacksAreNotDuplicated() {
        val heard = mutableListOf<Int>()
        val callback = object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) { heard += code }
        }
        // The same callback object is registered twice to show that the second registration adds
        // no extra listener.
        repeat(2) { TapComplianceInternal.registerComplianceCallback(callback) }
        TapComplianceInternal.switchAccount()
        waitUntil("1001") { codes == listOf(1001) }
        TapComplianceInternal.unregisterComplianceCallback(callback)
        TapComplianceInternal.switchAccount()
        // Waits for the second 1001 in codes, so heard is checked only after the module has
        // delivered that code.
        waitUntil("second 1001") { codes.size == 2 }
        assertEquals(listOf(1001), heard)
    }
}
