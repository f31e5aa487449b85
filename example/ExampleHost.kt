// The example: plays the hosts' part (the SDK core that loads the module, the game that calls it,
// and the download engine) under Robolectric, against the stand-ins in stubs/, and prints what
// comes back. Run it with the README's example command; system properties choose the player's
// actions (see the README).
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.WindowManagerImpl
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.di.ComplianceModuleFactory
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.getSPNameByUserId
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleInitializer
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.BASE_URL_PROPERTY
import com.taptap.sdk.kit.internal.utils.KVUtil
import kotlinx.serialization.json.JsonElement
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandInServices
import standin.server.ComplianceServer
import java.time.Duration

/**
 * Runs as a Robolectric test. run starts the compliance server and initializes the module through
 * Koin. It then starts the game up and optionally plays it, shows the test-environment tip, checks
 * and submits a payment, switches account, and finally runs the download example.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Assigned at the start of run before any helper reads it; its requests list only grows, so
     * helpers take its size first and print the slice after.
     */
    private lateinit var server: ComplianceServer

    /**
     * An empty property counts as unset. For example, -Dname= with no value yields the default,
     * which is "" unless one is given.
     */
    private fun prop(name: String, default: String = "") = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    // Lets the main looper run while the module talks to the server, and Android's clock run on
    // with it, so the timing thread's delayed heartbeats and countdown come due.
    private fun idle(millis: Long = 1500) {
        // Runs on wall-clock time. Each pass advances the main looper by 20 ms and sleeps 20 ms
        // for real, so the default 1500 ms makes about 75 passes while other threads keep working.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Null when the latest dialog is not an AlertDialog or has already been closed.
     */
    private fun showingDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    // Acts on the dialog that is showing, as the player chose on the command line.
    private fun actOnDialogs() {
        // Handles at most four dialogs in a row, and returns as soon as none is showing.
        repeat(4) {
            val dialog = showingDialog() ?: return
            val shadow = shadowOf(dialog)
            println("dialog: ${shadow.title} | ${shadow.message ?: ""}")
            // The presence of the name field marks the manual entry form, which is filled from the
            // name and idCard properties.
            val nameView = dialog.findViewById<EditText>(R.id.compliance_name)
            when {
                nameView != null -> {
                    nameView.setText(prop("name"))
                    dialog.requireViewById<EditText>(R.id.compliance_id_card).setText(prop("idCard"))
                    println("player enters name='${prop("name")}' idCard='${prop("idCard")}'")
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                // Uses System.getProperty directly, so a name property that is set but empty still
                // chooses manual entry.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.isShown == true && System.getProperty("name") != null -> {
                    println("player chooses manual entry")
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
                }
                else -> {
                    println("player presses '${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}'")
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
            }
            idle()
            // The same dialog still showing after idling means the entry was refused; the latest
            // toast gives the reason, and no further dialogs are handled.
            if (showingDialog() === dialog) {
                println("dialog stays open: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
                return
            }
        }
    }

    // The game's startup, the player's answers to its dialogs, and the requests it made.
    private fun startup(activity: Activity, userId: String) {
        // Only requests made from this point on are printed for this startup.
        val seen = server.requests.size
        println("startupWithTapTap($userId)")
        TapComplianceInternal.startupWithTapTap(activity, userId)
        idle()
        actOnDialogs()
        println("requests: ${server.requests.drop(seen)}")
    }

    /**
     * Counts every request whose text contains "heartbeat".
     */
    private fun heartbeats() = server.requests.count { "heartbeat" in it }

    // The game stays in the foreground for [seconds], then the player leaves it for one heartbeat
    // interval and comes back.
    private fun play(game: ActivityController<Activity>, seconds: Long) {
        println("game plays ${seconds}s in the foreground")
        val start = heartbeats()
        idle(seconds * 1000)
        // Foreground heartbeats are fixed before leaving, so the background figure is the new
        // total minus this count.
        val foreground = heartbeats() - start
        println("player leaves the game for ${server.settings.heartbeatInterval}s")
        // Pausing and stopping the activity puts the game in the background for one heartbeat
        // interval, which is taken in seconds and converted to milliseconds.
        game.pause().stop()
        idle(server.settings.heartbeatInterval * 1000L)
        println("heartbeats: $foreground in the foreground, ${heartbeats() - start - foreground} in the background")
        println("player comes back")
        game.restart().resume()
        idle()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The kit context, the server and its URL in the base-URL property are all set before the
        // module is initialized, so its requests go to this server.
        TapTapKit.context = app
        server = ComplianceServer().start()
        System.setProperty(BASE_URL_PROPERTY, server.url)
        println("stand-in compliance server on ${server.url}")

        // The SDK core's part: load the module through Koin and call its initializer.
        val koin = startKoin { modules(StandInServices.module, ComplianceModuleFactory().create()) }.koin
        // clientId defaults to "example-client"; the switch-account entry is shown only when
        // switchAccount is exactly "true".
        koin.get<ModuleInitializer>(named(Initializers.COMPLIANCE)).initialize(
            app,
            TapTapSdkOptions(clientId = prop("clientId", "example-client"), showSwitchAccount = prop("switchAccount") == "true")
        )
        val service = koin.get<ComplianceService>()

        // The game's part.
        TapComplianceInternal.registerComplianceCallback(object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) = println("game receives $code ${extra ?: ""}")
        })
        val userId = prop("userId", "player-1")
        // A legacy v1 token, as an older version of the module would have left it.
        prop("legacyToken").takeIf { it.isNotEmpty() }?.let {
            TapComplianceInternal.userId = userId
            KVUtil.putString("access_token", it, getSPNameByUserId(userId))
        }
        // setup() takes the activity through create, start and resume, so startup gets a resumed
        // activity.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = game.get()
        startup(activity, userId)
        // Runs only when play is set; a value that is not a whole number makes toLong throw.
        prop("play").takeIf { it.isNotEmpty() }?.let { play(game, it.toLong()) }
        println("state: token='${TapComplianceInternal.currentAccessToken}' ageLimit=${TapComplianceInternal.currentAgeLimit} " +
            "ageRange=${service.getAgeRangeScope()} remaining=${TapComplianceInternal.remainingTime}s")

        // The tip is read from the TextViews added to the activity's window manager after a short
        // idle.
        TapComplianceInternal.setTestEnvironment(activity, true)
        idle(300)
        val tip = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager as WindowManagerImpl).views
            .filterIsInstance<TextView>().joinToString { it.text }
        println("test environment tip: $tip")
        val seen = server.requests.size
        // The amount defaults to 3000; a non-numeric value makes toInt throw.
        val amount = prop("amount", "3000").toInt()
        TapComplianceInternal.checkPayment(activity, amount, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) = println("checkPayment($amount): $result")
            override fun onFail(exception: TapTapException) = println("checkPayment($amount) failed: ${exception.message}")
        })
        // Dialogs are handled only if checkPayment brought up a dialog other than the one showing
        // before.
        val before = showingDialog()
        idle()
        if (showingDialog() !== before) actOnDialogs()
        TapComplianceInternal.submitPayment(amount, object : TapTapCallback<JsonElement> {
            override fun onSuccess(result: JsonElement) = println("submitPayment($amount): $result")
            override fun onFail(exception: TapTapException) = println("submitPayment($amount) failed: ${exception.message}")
        })
        idle()

        // Prints the first request made after the tip, or null when there was none.
        println("request after the tip: ${server.requests.getOrNull(seen)}")
        val restart = prop("restart") == "true"
        // With restart set, startup runs both before and after switchAccount.
        if (restart) startup(activity, userId)
        println("switchAccount()")
        TapComplianceInternal.switchAccount()
        idle(300)
        if (restart) startup(activity, userId)
        // The server is stopped before the download example, which makes no compliance requests.
        server.stop()

        DownloadExample.run(app)
    }
}
