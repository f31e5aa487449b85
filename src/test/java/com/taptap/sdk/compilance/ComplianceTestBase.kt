package com.taptap.sdk.compilance

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.taptap.sdk.compilance.di.ComplianceModuleFactory
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.BASE_URL_PROPERTY
import com.taptap.sdk.login.TapTapLogin
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServices
import standin.server.ComplianceServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the hosts' part for each test: the stand-in server on loopback, Koin with the module, a
 * game callback that records the codes, and a resumed activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ComplianceTestBase {
    lateinit var server: ComplianceServer
    lateinit var activity: Activity
    val received = CopyOnWriteArrayList<Pair<Int, Map<String, Any>?>>()
    private val game = object : TapTapComplianceCallback {
        override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
            received += code to extra
        }
    }

    val codes get() = received.map { it.first }

    @Before
    fun startHosts() {
        TapTapKit.context = RuntimeEnvironment.getApplication()
        server = ComplianceServer(ComplianceServer.Settings()).start()
        System.setProperty(BASE_URL_PROPERTY, server.url)
        startKoin { modules(StandInServices.module, ComplianceModuleFactory().create()) }
        StandInServices.businessLogs.clear()
        StandInServices.durationParams.clear()
        TapComplianceInternal.registerComplianceCallback(game)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopHosts() {
        TapComplianceInternal.unregisterComplianceCallback(game)
        TapComplianceInternal.setTestEnvironment(activity, false)
        TimingModel.unbind()
        // Lets a heartbeat in flight end on this test's server; resets the options and the game activity.
        settle(300)
        with(TapComplianceInternal) { showSwitchAccount = false; withUserAgeInfo = true; regionType = 0 }
        useGameActivity(null)
        UserModel.unbindUser()
        TapTapLogin.currentAccessToken = null
        // A startup a test left open would make the next one be ignored.
        TapComplianceInternal::class.java.getDeclaredField("isRunning").apply { isAccessible = true }
            .setBoolean(TapComplianceInternal, false)
        server.stop()
        stopKoin()
    }

    /** Runs the main looper until the condition holds, while the module talks to the server. */
    fun waitUntil(what: String = "condition", timeoutMillis: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** Lets pending work settle when a test checks that nothing happens. */
    fun settle(millis: Long = 600) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun showingDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
}
