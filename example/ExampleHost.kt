// The example: plays the hosts' part (the SDK core that loads the module, the game that calls it,
// and the download engine) under Robolectric, against the stand-ins in stubs/, and prints what
// comes back. Run it with the README's example command; system properties choose the player's
// actions (see the README).
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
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
import org.robolectric.shadows.ShadowDialog
import standin.StandInServices
import standin.server.ComplianceServer

@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    private fun prop(name: String, default: String = "") = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    // Lets the main looper run while the module talks to the server.
    private fun idle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun showingDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    // Acts on the dialog that is showing, as the player chose on the command line.
    private fun actOnDialogs() {
        repeat(4) {
            val dialog = showingDialog() ?: return
            val shadow = shadowOf(dialog)
            println("dialog: ${shadow.title} | ${shadow.message ?: ""}")
            val nameView = dialog.findViewById<EditText>(R.id.compliance_name)
            when {
                nameView != null -> {
                    nameView.setText(prop("name"))
                    dialog.requireViewById<EditText>(R.id.compliance_id_card).setText(prop("idCard"))
                    println("player enters name='${prop("name")}' idCard='${prop("idCard")}'")
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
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
            if (showingDialog() === dialog) {
                println("dialog stays open: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
                return
            }
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        TapTapKit.context = app
        val server = ComplianceServer().start()
        System.setProperty(BASE_URL_PROPERTY, server.url)
        println("stand-in compliance server on ${server.url}")

        // The SDK core's part: load the module through Koin and call its initializer.
        val koin = startKoin { modules(StandInServices.module, ComplianceModuleFactory().create()) }.koin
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
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("startupWithTapTap($userId)")
        TapComplianceInternal.startupWithTapTap(activity, userId)
        idle()
        actOnDialogs()
        println("state: token='${TapComplianceInternal.currentAccessToken}' ageLimit=${TapComplianceInternal.currentAgeLimit} " +
            "ageRange=${service.getAgeRangeScope()} remaining=${TapComplianceInternal.remainingTime}s")

        TapComplianceInternal.setTestEnvironment(activity, true)
        idle(300)
        println("test environment on: requests carry test_mode=1")
        val amount = prop("amount", "3000").toInt()
        TapComplianceInternal.checkPayment(activity, amount, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) = println("checkPayment($amount): $result")
            override fun onFail(exception: TapTapException) = println("checkPayment($amount) failed: ${exception.message}")
        })
        val before = showingDialog()
        idle()
        if (showingDialog() !== before) actOnDialogs()
        TapComplianceInternal.submitPayment(amount, object : TapTapCallback<JsonElement> {
            override fun onSuccess(result: JsonElement) = println("submitPayment($amount): $result")
            override fun onFail(exception: TapTapException) = println("submitPayment($amount) failed: ${exception.message}")
        })
        idle()

        println("last request: ${server.requests.lastOrNull()}")
        println("switchAccount()")
        TapComplianceInternal.switchAccount()
        idle(300)
        server.stop()

        DownloadExample.run(app)
    }
}
