/*
 * Runs integration tests of the startupWithTapTap flow against the base's test server, whose
 * request log and settings the tests read and change. A test starts the module, waits for a
 * compliance code, and then counts which endpoints were hit, which dialogs or views show, and what
 * was logged to StandInServices. Several tests call startup more than once: once with a cached
 * token, once after unbind, and once after a failure, to show when it asks the server again and
 * when it does not. The initializer is reached through Koin under the compliance name, as the SDK
 * core would reach it.
 */
package com.taptap.sdk.compilance

import android.view.WindowManagerImpl
import android.widget.TextView
import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.getSPNameByUserId
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleInitializer
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandInServices
import java.time.LocalDate

class StartupTest : ComplianceTestBase() {
    /**
     * An 18-digit card whose birth-date digits are 20000101, so its holder is an adult.
     */
    private val adult = "110101200001011234"
    private val config = "/real-name/v1/get-global-config"
    private val identity = "/real-name/v1/anti-addiction-token"

    private fun startup(uid: String = "u1") = TapComplianceInternal.startupWithTapTap(activity, uid)

    private fun startupUntil(code: Int, uid: String = "u1") {
        startup(uid)
        waitUntil("code $code") { code in codes }
    }

    /**
     * Drops the query string before matching the path's end, because extra query parameters such
     * as test_mode are added to requests. Counting starts at index from, so the count covers only
     * requests made after a saved point.
     */
    private fun hits(path: String, from: Int = 0) = server.requests.drop(from).count { it.substringBefore('?').endsWith(path) }

    /**
     * Takes the first business log entry with the given action, parses its "args" JSON and maps
     * each field to its string content; getValue throws if the entry has no args.
     */
    private fun tracked(action: String) =
        Json.parseToJsonElement(StandInServices.businessLogs.first { it.first == action }.second.getValue("args"))
            .jsonObject.mapValues { it.value.jsonPrimitive.content }

    // The Koin-named initializer stores the options and reports init; region 1 stores nothing.
    @Test
    fun initializerStoresOptionsAndReportsInit() {
        val init = GlobalContext.get().get<ModuleInitializer>(named(Initializers.COMPLIANCE))
        val state = { with(TapComplianceInternal) { listOf(showSwitchAccount, withUserAgeInfo, clientId, regionType) } }
        // Region 2 and the two flags are stored from these options, and one "init" log is written.
        init.initialize(activity.application, TapTapSdkOptions("cid", 2, showSwitchAccount = true, useAgeRange = false))
        assertEquals(listOf(true, false, "cid", 2), state())
        assertEquals(listOf("init"), StandInServices.businessLogs.map { it.first })
        // The second call, with different options and region 1, changes none of the four values
        // and adds no log entry.
        init.initialize(activity.application, TapTapSdkOptions("other", 1))
        assertEquals(listOf(true, false, "cid", 2), state())
        assertEquals(1, StandInServices.businessLogs.size)
    }

    // A bound minor's age range comes from ComplianceService until age info is switched off.
    @Test
    fun serviceGivesAgeRangeUntilAgeInfoIsOff() {
        val service = GlobalContext.get().get<ComplianceService>()
        // A card born in 2012, so the player is a minor; the service reports the scope "8" for
        // this player.
        login("110101201201011234")
        startup()
        waitUntil("reminder") { showingDialog() != null }
        assertEquals("8", service.getAgeRangeScope())
        service.withUserAgeInfo(false)
        assertNull(service.getAgeRangeScope())
    }

    // Login token, then the cached token with no identity request, then the server lookup.
    @Test
    fun identityFromLoginThenCacheThenLookup() {
        login(adult)
        startupUntil(500)
        // With a current login the identity comes from the -taptap variant of the token endpoint,
        // requested once.
        assertEquals(1, hits("$identity-taptap"))
        TapTapLogin.currentAccessToken = null
        received.clear()
        var before = server.requests.size
        startupUntil(500)
        // "identity in it" matches every token endpoint variant, so this shows that the cached
        // token made no identity request of any kind.
        assertEquals(0, server.requests.drop(before).count { identity in it })
        TapComplianceInternal.unbindUser()
        received.clear()
        before = server.requests.size
        startupUntil(500)
        // Unbinding clears the cache, so the third startup requests the plain identity path once.
        assertEquals(1, hits(identity, before))
    }

    // A legacy v1 token left by an older install is upgraded, then cleared.
    @Test
    fun legacyTokenIsUpgradedAndCleared() {
        TapComplianceInternal.userId = "u2"
        // A v1 token placed in u2's file, as an older install would leave it; v1Tokens lets the
        // server map it to the adult card.
        KVUtil.putString("access_token", "v1tok", getSPNameByUserId("u2"))
        server.settings.v1Tokens["v1tok"] = adult
        startupUntil(500, "u2")
        assertEquals(1, hits("$identity-upgrade"))
        assertEquals("", KVUtil.getString("access_token", "", getSPNameByUserId("u2")))
    }

    // Loading view, a second call ignored, and no route ends at the authorization dialog.
    @Test
    fun secondStartupIgnoredAndNoRouteShowsAuthorization() {
        startup()
        // The latest dialog right after startup is the loading view; the second startup call is
        // then ignored, so config and identity are each requested once.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        startup()
        waitUntil("authorization dialog") { showingDialog() != null }
        assertFalse(loading.isShowing)
        assertEquals(1, hits(config))
        assertEquals(1, hits(identity))
        assertEquals("实名认证", shadowOf(showingDialog()).title.toString())
    }

    // After a minor's 1030 the game unbinds, and its next startup runs again.
    @Test
    fun startupRunsAgainAfter1030() {
        // Removes today's weekday from the server's allowed days, so the minor has no play time
        // and startup ends with 1030.
        server.settings.days.remove(LocalDate.now().dayOfWeek.value)
        login("110101201201011234")
        startupUntil(1030)
        // Unbinding is what lets the next startup run again instead of being ignored.
        TapComplianceInternal.unbindUser()
        received.clear()
        startupUntil(1030)
    }

    // A config failure ends with 1200 before any identity request, unless a copy is cached.
    @Test
    fun configFailureEndsWith1200UnlessCached() {
        server.settings.failures[config] = 500
        startupUntil(1200)
        // The request log holds only the config GET, so no identity request was made.
        assertEquals(listOf("GET $config"), server.requests)
        server.settings.failures.clear()
        login(adult)
        startupUntil(500)
        // After a successful startup has cached the config, the same failure still ends with 500.
        server.settings.failures[config] = 500
        received.clear()
        startupUntil(500)
    }

    // The red tip over the resumed activity and test_mode=1 on every request.
    @Test
    fun testEnvironmentShowsTipAndMarksRequests() {
        // Lists the views added through the activity's window manager, where the test-mode tip is
        // expected as a TextView.
        val views = { Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager as WindowManagerImpl).views }
        val tip = { views().any { (it as? TextView)?.text == "当前处于防沉迷调试模式" } }
        TapComplianceInternal.setTestEnvironment(activity, true)
        waitUntil("tip") { tip() }
        login(adult)
        startupUntil(500)
        // At least three requests are made, and each one carries test_mode=1.
        assertTrue(server.requests.size >= 3 && server.requests.all { "test_mode=1" in it })
        TapComplianceInternal.setTestEnvironment(activity, false)
        assertFalse(tip())
    }

    // Start/success events share the session id; duration extras on 500, 1000 and 1001.
    @Test
    fun trackingAndDurationExtras() {
        login(adult)
        startupUntil(500)
        val start = tracked("start")
        val success = tracked("success")
        assertEquals("startup", start["func_name"])
        assertEquals(start["session_id"], success["session_id"])
        assertEquals("fast_verify", success["identity_verify_type"])
        // The duration extras expected after startup: the uid passed to startup and the current
        // play-log session id.
        val extra = mapOf("anti_addict_user_identifier" to "u1", "anti_addict_session_id" to PlayLogModel.sessionId)
        assertEquals(listOf(extra), StandInServices.durationParams)
        TapComplianceInternal.unbindUser()
        TapComplianceInternal.switchAccount()
        waitUntil("1000 and 1001") { codes.containsAll(listOf(1000, 1001)) }
        // After the startup's 500 entry, unbind (1000) and switchAccount (1001) each add one more
        // map of extras, making three.
        assertEquals(3, StandInServices.durationParams.size)
    }
}
