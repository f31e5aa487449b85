/*
 * Robolectric tests for DownloadNotifier that post through a shadowed NotificationManager and
 * check the inflated RemoteViews of each posted notification. Each test builds notifiers for an
 * AdInfo package and drives them with okdownload callbacks (taskStart, infoReady, progress,
 * taskEnd) or with updatePausedState. It then reads texts, visibilities, flags and intents back
 * from the notification under notifyId. setUp clears the static taskIdsByPackage map and resets
 * the cancel switch, so one test's notifications and config do not carry into the next. Re-posts
 * made from other threads are awaited by polling until a new Notification object appears.
 */
package app.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import config.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = ctx.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager nm = shadowOf(manager);

    @Before
    public void setUp() {
        // okdownload takes its Context from OkDownloadProvider, so it is set before
        // OkDownload.with() is first reached in task().
        OkDownloadProvider.context = ctx;
        // taskIdsByPackage is static and outlives a test. Clearing it keeps a package seen in one
        // test from replacing notifications in the next.
        DownloadNotifier.taskIdsByPackage.clear();
        // With the switch at 0, the tests expect no delete intent and a hidden pause button. Tests
        // that need the other behaviour set Constants.DownloadSwitch.ENABLED themselves.
        ConfigStore.put("download_cancelable_switch", 0);
    }

    private DownloadNotifier notifier(String pkg, String icon) {
        // The second AdInfo argument is the title the view later shows; createNotification runs
        // before any download callback.
        DownloadNotifier n = new DownloadNotifier(ctx, new AdInfo(pkg, "游戏", icon));
        n.createNotification();
        return n;
    }

    private static DownloadTask task(long total) throws Exception {
        // The URL and file are never fetched; the task only needs an id and a breakpoint entry.
        DownloadTask task = new DownloadTask.Builder("http://h/a.apk", new File("a.apk")).build();
        task.setTag("tag");
        // A breakpoint with one block of length total gives the task the info whose total length
        // the notifier uses for the bar and the percentage.
        OkDownload.with().breakpointStore().createAndInsert(task).addBlock(new BlockInfo(0, total));
        return task;
    }

    private View view(int notifyId) {
        // contentView is a RemoteViews. apply inflates it into a real View tree under a throwaway
        // parent, so texts and visibilities can be read back.
        return nm.getNotification(notifyId).contentView.apply(ctx, new FrameLayout(ctx));
    }

    private String text(int notifyId, int viewId) {
        return ((TextView) view(notifyId).findViewById(viewId)).getText().toString();
    }

    private Notification awaitRepost(int id, Notification old) throws InterruptedException {
        // Polls up to 100 times, 30 ms apart (about 3 s), until a different Notification object
        // sits under id. The assertion fails if it never changes.
        for (int i = 0; i < 100 && nm.getNotification(id) == old; i++) Thread.sleep(30);
        assertNotSame(old, nm.getNotification(id));
        return nm.getNotification(id);
    }

    @Test
    public void createNotificationMakesSilentChannelAndCustomView() throws Exception {
        DownloadNotifier n = notifier("p.a", "");
        // A null sound on the channel is what makes it silent.
        assertNull(manager.getNotificationChannel(DownloadNotifier.CHANNEL_ID).getSound());
        n.taskStart(task(100));
        assertEquals(R.layout.tapad_download_custom_notification_layout,
                nm.getNotification(n.notifyId).contentView.getLayoutId());
    }

    @Test
    public void taskStartPostsOnePerPackageWithSwitchedIntentsAndIcon() throws Exception {
        DownloadNotifier a = notifier("p.a", "");
        a.taskStart(task(100));
        // With the switch at 0 there is no delete intent, and the pause button is gone.
        assertNull(nm.getNotification(a.notifyId).deleteIntent);
        assertEquals(View.GONE, view(a.notifyId).findViewById(R.id.downloadpauseBtn).getVisibility());

        ConfigStore.put("download_cancelable_switch", Constants.DownloadSwitch.ENABLED);
        DownloadNotifier b = notifier("p.a", "src/main/res/drawable/tapad_icon.png");
        b.taskStart(task(100));
        // A second notifier for the same package takes the next id, and the first notification is
        // removed, so one package shows one notification.
        assertEquals(a.notifyId + 1, b.notifyId);
        assertNull(nm.getNotification(a.notifyId));
        Notification posted = nm.getNotification(b.notifyId);
        // The flags equal exactly FLAG_NO_CLEAR, so while downloading no other flag, such as
        // auto-cancel, is set.
        assertEquals(Notification.FLAG_NO_CLEAR, posted.flags);
        assertNotNull(posted.deleteIntent);
        assertEquals(View.VISIBLE, view(b.notifyId).findViewById(R.id.downloadpauseBtn).getVisibility());

        DownloadNotifier c = notifier("p.c", "");
        c.taskStart(task(100));
        // p.c is another package, so it adds a notification: two in all.
        assertEquals(2, nm.size());

        // The icon loads on an io thread, then the notification is re-posted from the main looper.
        for (int i = 0; i < 100 && nm.getNotification(b.notifyId) == posted; i++) {
            Thread.sleep(20);
            // Idling the main looper runs the re-post that the icon thread queued. Without it, the
            // loop could only run out.
            ShadowLooper.idleMainLooper();
        }
        assertNotSame(posted, nm.getNotification(b.notifyId));
    }

    @Test
    public void progressStartsLazilyAndShowsPercentSpeedAndRemainingTime() throws Exception {
        DownloadNotifier n = notifier("p.a", "");
        SpeedCalculator speed = new SpeedCalculator();
        // 250 bytes counted, then the clock moved one second, gives 250 B/s. Of 1000 bytes, 250 is
        // 25%, and the remaining 750 at 250 B/s is 3 seconds.
        speed.downloading(250);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // There is no taskStart here, so the first progress call is what posts the notification.
        n.progress(task(1000), 250, speed);
        assertEquals("游戏", text(n.notifyId, R.id.downloadTitle));
        assertEquals("25%", text(n.notifyId, R.id.downloadProgressTv));
        assertEquals("250 B/s", text(n.notifyId, R.id.downloadSize));
        assertEquals("剩余时间 3秒", text(n.notifyId, R.id.downloadSpeed));
    }

    @Test
    public void lengthsPastTwoGigabytesAreScaledToFitAnInt() throws Exception {
        DownloadNotifier n = notifier("p.a", "");
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so infoReady sets sizeDivisor
        // to 2.
        long total = 3_000_000_000L;
        DownloadTask t = task(total);
        n.taskStart(t);
        n.infoReady(t, t.getInfo(), false, new Listener4SpeedAssistExtend.Listener4SpeedModel(t.getId()));
        assertEquals(2, n.sizeDivisor);
        n.progress(t, total / 2, new SpeedCalculator());
        ProgressBar bar = view(n.notifyId).findViewById(R.id.downloadProgressNotify);
        // Both values are divided by 2: max is 3e9 / 2 = 1.5e9, and progress is 1.5e9 / 2 = 7.5e8.
        // Both fit in an int.
        assertEquals(total / 2, bar.getMax());
        assertEquals(total / 4, bar.getProgress());
    }

    @Test
    public void taskEndShowsInstallOrRetryAfterOneSecond() throws Exception {
        ConfigStore.put("download_cancelable_switch", Constants.DownloadSwitch.ENABLED);
        // other never calls taskStart, so its taskEnd must neither post anything nor take over
        // another notification.
        DownloadNotifier ok = notifier("p.a", ""), bad = notifier("p.b", ""), other = notifier("p.c", "");
        DownloadTask t = task(100);
        ok.taskStart(t);
        bad.taskStart(t);
        Notification okOld = nm.getNotification(ok.notifyId), badOld = nm.getNotification(bad.notifyId);
        ok.taskEnd(t, EndCause.COMPLETED, null, new SpeedCalculator());
        bad.taskEnd(t, EndCause.ERROR, new Exception(), new SpeedCalculator());
        other.taskEnd(t, EndCause.COMPLETED, null, new SpeedCalculator());
        assertSame(okOld, nm.getNotification(ok.notifyId)); // not before one second
        assertSame(badOld, nm.getNotification(bad.notifyId));

        // The completed view arrives from another thread after the delay, and awaitRepost waits up
        // to about 3 s for it.
        Notification done = awaitRepost(ok.notifyId, okOld);
        // A finished download clears on tap, and its content intent opens an activity that carries
        // the ad.
        assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags);
        assertTrue(shadowOf(done.contentIntent).isActivityIntent());
        // Another completed ad does not take over this notification's install intent.
        AdInfo ad = (AdInfo) shadowOf(done.contentIntent).getSavedIntent().getSerializableExtra("ad");
        assertEquals("p.a", ad.appInfo.packageName);
        assertEquals("安装", text(ok.notifyId, R.id.downloadResumeBtn));
        assertEquals("下载完成，点击安装", text(ok.notifyId, R.id.downloadSize));

        Notification failed = awaitRepost(bad.notifyId, badOld);
        // A failed download stays uncancelable, and its content intent is a broadcast rather than
        // an activity.
        assertEquals(Notification.FLAG_NO_CLEAR, failed.flags);
        assertTrue(shadowOf(failed.contentIntent).isBroadcast());
        assertEquals("继续", text(bad.notifyId, R.id.downloadResumeBtn));
        assertEquals("下载失败，点击重试", text(bad.notifyId, R.id.downloadSize));
    }

    @Test
    public void pausedStateShowsRetryAfterOneSecond() throws Exception {
        DownloadNotifier n = notifier("p.a", "");
        n.taskStart(task(100));
        Notification old = nm.getNotification(n.notifyId);
        n.updatePausedState(true);
        // Right after the call the old notification is still posted; the paused view only comes
        // after the delay.
        assertSame(old, nm.getNotification(n.notifyId));
        awaitRepost(n.notifyId, old);
        assertEquals("下载失败，点击重试", text(n.notifyId, R.id.downloadSize));
        // The paused view hides the progress bar along with showing the retry text.
        assertEquals(View.GONE, view(n.notifyId).findViewById(R.id.downloadProgressNotify).getVisibility());
    }
}
