package com.taptap.sdk.compilance

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

class BindingAndTimingTest : ComplianceTestBase() {
    private val zone = TimeZone.getDefault()

    @After
    fun forget() {
        TimeZone.setDefault(zone)
    }

    private fun press() = showingDialog()!!.getButton(BUTTON_POSITIVE).performClick()
    private fun beats() = server.requests.count { "heartbeat" in it }
    private fun extra(code: Int) = received.first { it.first == code }.second

    /** waitUntil with the looper clock kept in step, so the timing thread's delayed messages come due. */
    private fun waitTimed(what: String, condition: () -> Boolean) = waitUntil(what, 30000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    // Jobs 6, 12: an adult gets 500 at once; token, age and remaining time are in the state.
    @Test
    fun adultIsLetInWithState() {
        val token = bindPlayer(20)
        waitUntil("timing") { TimingModel.isTiming }
        assertEquals(listOf(500), codes)
        assertNull(showingDialog())
        assertEquals(token, TapComplianceInternal.currentAccessToken)
        assertEquals(token, TapComplianceSettings.getCachedAccessTokenV2())
        assertEquals(18, TapComplianceInternal.currentAgeLimit)
        assertEquals(18, TapComplianceInternal.userAgeRange)
        assertEquals(86400, TapComplianceInternal.remainingTime)
    }

    // A minor with time left gets 500 only from the 1095 reminder's "进入游戏" button.
    @Test
    fun minorWithTimeLeftWaitsForTheReminder() {
        bindPlayer(16)
        waitUntil("reminder") { showingDialog() != null }
        settle()
        val dialog = showingDialog()!!
        assertEquals("健康游戏提示", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("您今日游戏时间还剩余 "))
        assertTrue(codes.isEmpty())
        assertEquals(16, TapComplianceInternal.currentAgeLimit)
        assertTrue(TapComplianceInternal.remainingTime > 0)
        assertEquals("进入游戏", dialog.getButton(BUTTON_POSITIVE).text)
        press()
        waitUntil("500 and timing") { codes == listOf(500) && TimingModel.isTiming }
    }

    // A minor on a day without play gets 1030 with the reject text, and no 500.
    @Test
    fun minorWithoutTimeGets1030() {
        server.settings.days.remove(LocalDate.now().dayOfWeek.value)
        bindPlayer(16)
        waitUntil("1030") { 1030 in codes }
        settle()
        assertEquals(listOf(1030), codes)
        assertTrue((extra(1030)!!["description"] as String).contains("当前时段无法游戏"))
        assertEquals("退出游戏", showingDialog()!!.getButton(BUTTON_POSITIVE).text)
        assertFalse(TimingModel.isTiming)
    }

    // A failed age check gives 1100 and nothing else.
    @Test
    fun failedAgeCheckGives1100() {
        server.settings.minAge = 18
        bindPlayer(16)
        waitUntil("1100") { 1100 in codes }
        settle()
        assertEquals(listOf(1100), codes)
        assertFalse(TimingModel.isTiming)
    }

    // An unknown token gives 9001: the game gets 1000 and the token is dropped.
    @Test
    fun unknownTokenUnbinds() {
        TapComplianceInternal.userId = "player-1"
        TapComplianceInternal.bindUser("unknown-token")
        waitUntil("1000") { 1000 in codes }
        settle()
        assertEquals("", TapComplianceInternal.currentAccessToken)
        assertEquals("", TapComplianceSettings.getCachedAccessTokenV2())
    }

    // After a restart, a config server error is answered from the cached config.
    @Test
    fun configServerErrorUsesTheCachedConfig() {
        val token = bindPlayer(20)
        waitUntil("500") { 500 in codes }
        // A new process: the caches stay, nobody is bound.
        TimingModel.unbind()
        UserModel.unbindUser()
        received.clear()
        server.settings.failures["/anti-addiction/v1/get-config-by-token"] = 503
        TapComplianceInternal.bindUser(token)
        waitUntil("500") { 500 in codes }
        assertEquals(listOf(500), codes)
        assertEquals(18, TapComplianceInternal.currentAgeLimit)
    }

    // Inside the last interval the per-second countdown runs down, and the run-out re-check gives 1030.
    @Test
    fun minorTimingRunsOutTo1030() {
        // Shifts the zone so it is 12:00:52 here, for the server and the module alike.
        val shift = Math.floorMod(Duration.between(LocalTime.now(ZoneOffset.UTC), LocalTime.of(12, 0, 52)).seconds + 43200, 86400L) - 43200
        TimeZone.setDefault(SimpleTimeZone(shift.toInt() * 1000, ZoneOffset.ofTotalSeconds(shift.toInt()).id))
        server.settings.apply { windowStart = "11:00"; windowEnd = "12:01"; heartbeatInterval = 10 }
        bindPlayer(16)
        waitUntil("reminder") { showingDialog() != null }
        press()
        val seen = mutableListOf<Pair<Int, Int>>()
        waitTimed("1030") {
            seen += beats() to TapComplianceInternal.remainingTime
            1030 in codes
        }
        settle()
        assertEquals(3, beats())
        assertTrue(seen.zipWithNext().count { (a, b) -> a.first == 2 && b.first == 2 && b.second == a.second - 1 } >= 3)
        assertFalse(TimingModel.isTiming)
    }

    // A failed heartbeat while timing gives 1200 and stops the timing.
    @Test
    fun heartbeatFailureGives1200() {
        server.settings.failures["/anti-addiction/v1/heartbeat"] = 500
        bindPlayer(20)
        waitUntil("1200") { 1200 in codes }
        assertEquals(listOf(500, 1200), codes)
        assertFalse(TimingModel.isTiming)
    }

    // In the foreground a heartbeat goes out every interval; the background stops them.
    @Test
    fun heartbeatsEveryIntervalUntilBackground() {
        bindPlayer(20)
        waitUntil("first heartbeat") { beats() == 1 }
        val clock = { s: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)) }
        waitUntil("next heartbeat") { clock(10); beats() == 2 }
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
        assertFalse(TimingModel.isTiming)
        clock(600)
        settle()
        assertEquals(2, beats())
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity)
        waitUntil("heartbeat on foreground") { beats() == 3 }
    }

    // The local policy sends no heartbeat; time is left only on a holiday inside the window.
    @Test
    fun localPolicyUsesHolidaysAndWindow() {
        server.settings.policyModel = "local"
        bindPlayer(16)
        waitUntil("1030") { 1030 in codes }
        server.settings.holidays += LocalDate.now().toString()
        bindPlayer(16)
        waitUntil("reminder") { showingDialog()?.getButton(BUTTON_POSITIVE)?.text == "进入游戏" }
        assertTrue(TapComplianceInternal.remainingTime > 0)
        press()
        waitUntil("timing") { TimingModel.isTiming }
        settle()
        assertEquals(listOf(1030, 500), codes)
        assertEquals(0, beats())
    }
}
