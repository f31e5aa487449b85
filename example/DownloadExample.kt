/*
 * Drives one DownloadNotifier through the download engine's listener calls in order: create,
 * start, info ready, three progress steps, an optional pause, then the end. After each call it
 * reads the posted notification back from Robolectric's shadow NotificationManager and inflates
 * its content view to print the texts, the progress bar state and the visible buttons. The system
 * properties download.error and download.paused choose an error end and the extra paused step.
 */
package example

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.notification.DownloadNotifier
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.OkDownloadProvider
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.tapsdk.tapad.R
import com.tapsdk.tapad.constants.Constants
import com.tapsdk.tapad.model.entities.AdInfo
import config.ConfigStore
import java.io.File
import java.io.IOException
import org.robolectric.Shadows

/** Plays the download engine for one ad and prints what the notification shows after each step. */
object DownloadExample {

    @JvmStatic
    fun run(context: Context) {
        // Only the exact value "true" selects the error end; any other value or no property ends
        // the download as completed.
        val error = System.getProperty("download.error") == "true"
        ConfigStore.put("download_cancelable_switch", Constants.DownloadSwitch.ENABLED)
        // 40 × 1024 × 1024 = 41,943,040 bytes, the length given to the single breakpoint block
        // below.
        val total = 40L * 1024 * 1024
        // The engine's provider hands it the app context when the app starts.
        OkDownloadProvider.context = context
        val task = DownloadTask.Builder("https://example.com/game.apk", File(context.cacheDir, "game.apk")).build()
        task.tag = "game"
        // Stores breakpoint info with one block from offset 0 covering the whole length, so
        // task.info has an entry when infoReady needs it.
        OkDownload.with().breakpointStore().createAndInsert(task).addBlock(BlockInfo(0, total))
        val speed = SpeedCalculator()
        val notifier = DownloadNotifier(context, AdInfo("com.example.game", "示例游戏", ""))

        notifier.createNotification()
        show(context, "createNotification", notifier.notifyId)
        notifier.taskStart(task)
        show(context, "taskStart", notifier.notifyId)
        // The non-null assertion holds only because the breakpoint info was inserted above.
        notifier.infoReady(task, task.info!!, false, Listener4SpeedAssistExtend.Listener4SpeedModel(task.id))
        show(context, "infoReady", notifier.notifyId)
        // The steps report 10,485,760, 20,971,520 and 31,457,280 bytes, a quarter, half and three
        // quarters of the total.
        for (offset in listOf(total / 4, total / 2, total * 3 / 4)) {
            // Feeds a quarter of the file into the speed calculator and waits a second, so the
            // speed passed to progress has elapsed time behind it.
            speed.downloading(total / 4)
            SystemClock.sleep(1000)
            notifier.progress(task, offset, speed)
            show(context, "progress $offset", notifier.notifyId)
        }
        if (System.getProperty("download.paused") == "true") {
            // The currently posted notification is captured before the call so awaitPost can tell
            // when a new one replaces it.
            val before = posted(context, notifier.notifyId)
            notifier.updatePausedState(true)
            awaitPost(context, notifier.notifyId, before)
            show(context, "updatePausedState(true)", notifier.notifyId)
        }
        val before = posted(context, notifier.notifyId)
        notifier.taskEnd(task, if (error) EndCause.ERROR else EndCause.COMPLETED,
            if (error) IOException("connection reset") else null, speed)
        awaitPost(context, notifier.notifyId, before)
        show(context, "taskEnd ${if (error) EndCause.ERROR else EndCause.COMPLETED}", notifier.notifyId)
    }

    // The paused and end states are posted from a timer thread one second later.
    private fun awaitPost(context: Context, id: Int, before: Any?) {
        // Polls at most 100 times at 30 ms, about three seconds. The check is by identity, so it
        // stops as soon as a different Notification object is posted under the id. On timeout it
        // returns anyway, and show prints whatever is posted then.
        for (i in 0 until 100) {
            if (posted(context, id) !== before) break
            Thread.sleep(30)
        }
    }

    private fun posted(context: Context, id: Int) =
        Shadows.shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun show(context: Context, step: String, id: Int) {
        val notification = posted(context, id)
        if (notification == null) {
            println("$step: nothing posted")
            return
        }
        // Inflates the notification's RemoteViews into a throwaway parent so the texts and widgets
        // can be read like ordinary views; a missing text view prints as null.
        val view = notification.contentView.apply(context, FrameLayout(context))
        fun text(viewId: Int) = view.findViewById<TextView>(viewId)?.text
        // The progress bar must exist in the layout; its absence throws here.
        val bar = view.findViewById<ProgressBar>(R.id.downloadProgressNotify)!!
        // The bar is reported as hidden, indeterminate, or "progress/max".
        val progress = when {
            bar.visibility != View.VISIBLE -> "hidden"
            bar.isIndeterminate -> "indeterminate"
            else -> "${bar.progress}/${bar.max}"
        }
        // Lists only the pause and resume buttons that are present and visible, joined by their
        // labels.
        val buttons = listOf(R.id.downloadpauseBtn, R.id.downloadResumeBtn)
            .mapNotNull { view.findViewById<Button>(it) }
            .filter { it.visibility == View.VISIBLE }
            .joinToString { it.text }
        println("$step: #$id title=${text(R.id.downloadTitle)} percent=${text(R.id.downloadProgressTv)} " +
            "size=${text(R.id.downloadSize)} speed=${text(R.id.downloadSpeed)} bar=$progress buttons=[$buttons]")
    }
}
