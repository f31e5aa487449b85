/*
 * Runs Robolectric unit tests of TapComplianceSettings and UserModel without any server: per-user
 * preference files, token and config caches, alert texts, holidays, night windows and age fields.
 * Everything under test is a global object, so values written by one test survive into the next.
 * For that reason the @After method unbinds the user and restores userId and withUserAgeInfo.
 * Per-user caches are keyed by TapComplianceInternal.userId, which asUser switches in the middle
 * of a test to show that one user's data stays hidden from another.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.Local
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.TimeRangeConfig
import com.taptap.sdk.compilance.bean.TimeRangeConfig.AlertText
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.getSPNameByUserId
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.KVUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val settings = TapComplianceSettings
    /**
     * The escaped dollar keeps Kotlin from interpolating, so the literal ${remaining} placeholder
     * between the # marks reaches the code under test; 2024-10-01 is the only holiday in this
     * config.
     */
    private val config = UserAntiConfig(
        local = Local(
            TimeRangeConfig(
                TimeRangeConfig.Text(AlertText("可以玩", "还剩 # \${remaining} # 分钟"), AlertText("不能玩", "明天再来")),
                holidays = listOf("2024-10-01"),
            )
        )
    )

    @Before
    fun context() {
        // Setting the context is needed before any KVUtil or settings call, since the kit's
        // context getter fails when the context is unset.
        TapTapKit.context = RuntimeEnvironment.getApplication()
    }

    @After
    fun reset() {
        UserModel.unbindUser()
        TapComplianceInternal.userId = ""
        TapComplianceInternal.withUserAgeInfo = true
    }

    /**
     * Blocks until a cache write job finishes, so a read made right after it sees the written
     * value.
     */
    private fun Job.done() = runBlocking { join() }
    private fun asUser(id: String) { TapComplianceInternal.userId = id }
    /**
     * Parses in the default time zone; an unparsable string fails the test through the !!.
     */
    private fun millis(time: String) = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time)!!.time

    // Each user has a preference file named by the md5 of the id; no id, the shared one.
    @Test
    fun preferenceFilePerUser() {
        // Formats the MD5 digest as 32 lower-case hex digits, keeping its leading zeros, the same
        // form the file name is expected to use.
        val md5 = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest("player-1".toByteArray())))
        assertEquals("${md5}_timing_file_suffix", getSPNameByUserId("player-1"))
        assertEquals("timing_file_suffix", getSPNameByUserId(""))
    }

    // V2 tokens are kept per user and cleared with the legacy token; the legacy clear keeps v2.
    @Test
    fun tokenCachesPerUser() {
        asUser("a")
        settings.cacheAccessTokenV2("token-a").done()
        // Caching an empty token after "token-a" must not overwrite it, as the assertion a few
        // lines down expects "token-a".
        settings.cacheAccessTokenV2("").done()
        // The legacy token and its age limit are written straight into user a's file, in the form
        // the legacy reader returns as a pair.
        KVUtil.putString("access_token", "v1-a", getSPNameByUserId("a"))
        KVUtil.putInt("age_limit", 16, getSPNameByUserId("a"))
        assertEquals("token-a", settings.getCachedAccessTokenV2())
        assertEquals("v1-a" to 16, settings.getCachedLegacyAccessToken())
        asUser("b")
        assertEquals("", settings.getCachedAccessTokenV2())
        // Clearing user b, who has no tokens, must leave user a's tokens in place.
        settings.clearAllCachedToken("b")
        asUser("a")
        settings.clearLegacyCachedToken("a")
        // A cleared legacy token reads back as "" with an age limit of -1.
        assertEquals("" to -1, settings.getCachedLegacyAccessToken())
        assertEquals("token-a", settings.getCachedAccessTokenV2())
        KVUtil.putString("access_token", "v1-a", getSPNameByUserId("a"))
        // clearAllCachedToken removes both the v2 token and the legacy token that was written
        // again just above.
        settings.clearAllCachedToken("a")
        assertEquals("", settings.getCachedAccessTokenV2())
        assertEquals("" to -1, settings.getCachedLegacyAccessToken())
    }

    // The real-name config and the current user's anti config come back from their caches.
    @Test
    fun configCachesRoundTrip() {
        settings.cacheRealNameConfig(RealNameConfig(true)).done()
        assertEquals(RealNameConfig(true), settings.getCachedRealNameConfig())
        asUser("a")
        settings.cacheUserAntiConfig(config).done()
        assertEquals(config, settings.getCachedUserAntiConfig())
        asUser("b")
        // User b has cached no anti config, so the read gives null rather than user a's config.
        assertNull(settings.getCachedUserAntiConfig())
    }

    // Caller texts win only when both are given; else the config's allow or reject text by time left.
    @Test
    fun alertTexts() {
        UserModel.updateUserAntiConfig(config)
        // Returns the title and description pair from the generated alert map.
        fun alert(seconds: Int, title: String?, text: String?) = settings.generateAlertMessage(seconds, title, text).let { it["title"] to it["description"] }
        assertEquals("T" to "D", alert(0, "T", "D"))
        // An empty caller text counts as not given. With 61 seconds left, the allow text is used
        // and shows "2 分钟", so part of a minute rounds up.
        assertEquals("可以玩" to "还剩 2 分钟", alert(61, "T", ""))
        // Below one minute the remaining time is shown in seconds: 30 becomes "30 秒".
        assertEquals("可以玩" to "还剩 30 秒", alert(30, null, "D"))
        // With no time left and no caller texts, the reject texts are used.
        assertEquals("不能玩" to "明天再来", alert(0, null, null))
        assertEquals("分钟后 2 分钟", settings.getRestTime("分钟后 # \${remaining} # 分钟", 120))
        // The unit after the second # is swapped too: 120 seconds gives "2 分钟", while 59 seconds
        // gives "59 秒".
        assertEquals("分钟后 59 秒", settings.getRestTime("分钟后 # \${remaining} # 分钟", 59))
    }

    // Holidays come from the user's config; the window gives the seconds to its end, else 0.
    @Test
    fun holidayAndWindowRules() {
        UserModel.updateUserAntiConfig(config)
        assertTrue(settings.isHoliday(millis("2024-10-01 12:00")))
        assertFalse(settings.isHoliday(millis("2024-10-02 12:00")))
        // 22:30 lies inside the 22:00–23:00 window, leaving 1800 seconds to its end.
        assertEquals(1800, settings.getTimeToNightStrict("22:00", "23:00", millis("2024-10-01 22:30")))
        assertEquals(0, settings.getTimeToNightStrict("22:00", "23:00", millis("2024-10-01 21:59")))
        assertEquals(0, settings.getTimeToNightStrict("22:00", "23:00", millis("2024-10-01 23:01")))
        // A start time that is not in HH:mm form gives 0, the same as being outside the window.
        assertEquals(0, settings.getTimeToNightStrict("22h", "23:00", millis("2024-10-01 22:30")))
    }

    // Jobs 6, 12: 110 and 18..99 are adults; the placeholders 110/100 read as -1, as does any age with age info off.
    @Test
    fun agesAndPlaceholders() {
        // Each triple is an age, whether it counts as adult, and the age shown. 16 and 18 are
        // shown as they are, while 110 and 100 both show -1; of those two, only 110 counts as
        // adult.
        for ((age, adult, shown) in listOf(Triple(16, false, 16), Triple(18, true, 18), Triple(110, true, -1), Triple(100, false, -1))) {
            UserModel.updateCurrentUserInfo(UserInfo("a", age, "t"))
            assertEquals("$age", adult, UserModel.currentUser!!.isAdult())
            assertEquals(shown, TapComplianceInternal.currentAgeLimit)
            assertEquals(shown, TapComplianceInternal.userAgeRange)
        }
        TapComplianceInternal.withUserAgeInfo = false
        // With age info off, the age limit reads -1 for the age-100 user still bound from the last
        // loop round.
        assertEquals(-1, TapComplianceInternal.currentAgeLimit)
    }
}
