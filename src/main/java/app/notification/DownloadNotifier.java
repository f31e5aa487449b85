/*
 * Shows and updates one Android notification for a single ad's APK download, driven by the
 * download library's speed-listener callbacks. createNotification must run first, because it sets
 * up notificationManager, builder and, when a custom layout is used, remoteViews, and every
 * callback relies on them. taskStart then gives the download a fresh notification id, infoReady
 * and progress redraw the bar, and taskEnd shows a completed or retry state with a tap action. The
 * static map taskIdsByPackage is shared by all instances and holds the current id for each
 * package. Every post first checks that this notifier's id is still in the map, so a newer
 * download of the same package stops the older notifier from posting.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import config.ConfigStore;

import install.InstallHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import utils.AppIconUtils;
import utils.RomUtils;

/**
 * Download notification
 */
public class DownloadNotifier extends DownloadListener4WithSpeed {

    /**
     * The same id is used to create the channel on API 26 and up and to build every notification,
     * so the two must stay equal.
     */
    public static final String CHANNEL_ID = "TapAdNotificationChannelID";
    //广告 apk 和downTaskId 映射
    public static final ConcurrentHashMap<String, Integer> taskIdsByPackage = new ConcurrentHashMap<>();
    //初始任务id 都从0开始算
    public static final AtomicInteger taskIdCounter = new AtomicInteger(0);
    /**
     * The application context is kept rather than the caller's, so the notifier does not hold on
     * to an activity.
     */
    public final Context context;
    public final AdInfo adInfo;
    /**
     * Fixed at construction; each update writes either into remoteViews (true) or straight onto
     * builder (false).
     */
    public final boolean useRemoteViews;
    /**
     * Set by taskStart; progress and taskEnd check it so that taskStart runs once even if the
     * start callback never arrived.
     */
    public volatile boolean started = false;
    /**
     * remoteViews, builder and notificationManager stay null until createNotification runs;
     * remoteViews stays null when useRemoteViews is false.
     */
    public RemoteViews remoteViews;
    public NotificationCompat.Builder builder;
    public NotificationManager notificationManager;
    /**
     * Divides byte counts so they fit the int range of a progress bar; it stays 1 unless infoReady
     * sees a total above Integer.MAX_VALUE.
     */
    public int sizeDivisor = 1;
    public int notifyId = 0;

    /**
     * Builds no notification itself; createNotification must be called before the listener
     * receives any callback.
     */
    public DownloadNotifier(Context c, @NonNull AdInfo adInfo) {
        this.context = c.getApplicationContext();
        this.adInfo = adInfo;
        this.useRemoteViews = isRemoteViewsSupported();
    }

    /**
     * Returns false for custom ROMs on API 27 (O_MR1), or whenever RomUtils reports that custom
     * views are unsupported, so these devices fall back to the plain builder layout.
     */
    public final boolean isRemoteViewsSupported() {
        if (RomUtils.isCustomRom() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            //no custom layout on these ROMs
            return false;
        }
        if (RomUtils.isCustomViewUnsupported()) {
            return false;
        }
        return true;
    }


    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo blockInfo, @NonNull SpeedCalculator blockSpeed) {
    }

    /**
     * Sets up the first visible state. It picks an icon, retires any older notification for the
     * same package, assigns a new id, wires the pause and delete actions when the config switch
     * allows them, posts the notification, and then loads the large icon in the background.
     */
    @Override
    public void taskStart(@NonNull DownloadTask task) {
        this.started = true;
        int appIcon = AppIconUtils.getAppIcon(context);
        // AppIconUtils may return 0 or a negative value, in which case the bundled ad icon is
        // used.
        appIcon = appIcon > 0 ? appIcon : R.drawable.tapad_icon;

        // The bar stays indeterminate until infoReady or progress knows the total length.
        if (!useRemoteViews) {
            builder.setOngoing(true);
            builder.setProgress(0, 0, true);
        }
        builder.setSmallIcon(appIcon)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        //处理id
        ConcurrentHashMap<String, Integer> map = getTaskIdMap();
        // Cancelling the old id and removing its entry makes the earlier notifier's containsValue
        // checks fail, so it stops reposting.
        Integer oldTaskId = map.get(adInfo.appInfo.packageName);
        if (oldTaskId != null) {
            TapADLogger.d("NotificationActivity find ad oldTaskId = " + oldTaskId);
            notificationManager.cancel(oldTaskId);
            map.remove(adInfo.appInfo.packageName);
        }
        // The counter is shared by all instances, so the id is unique in the process. It also
        // serves as the PendingIntent request code; the pause and delete intents still differ
        // because their actions differ.
        notifyId = taskIdCounter.addAndGet(1);
        map.put(adInfo.appInfo.packageName, notifyId);
        // The stored value falls back to -1 when absent, so the actions are added only when the
        // config holds exactly ENABLED.
        if (ConfigStore.get("download_cancelable_switch", Integer.class, -1) == Constants.DownloadSwitch.ENABLED) {
            Intent cancelIntent = new Intent(context, ApkNotificationReceiver.class);
            cancelIntent.setAction("notificaton_delete");
            cancelIntent.putExtra("download_task_tag", (String) task.getTag());
            cancelIntent.putExtra("download_task_id", task.getId());
            PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(pi);
            // With the custom layout, a dedicated pause button carries the action. In the else
            // branch, tapping the whole notification sends the pause broadcast instead.
            if (useRemoteViews) {
                Intent pauseIntent = new Intent(context, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pausePi = PendingIntent.getBroadcast(context, notifyId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setViewVisibility(R.id.downloadResumeBtn, View.GONE);
                remoteViews.setViewVisibility(R.id.downloadpauseBtn, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.downloadpauseBtn, pausePi);
            } else {
                Intent pauseIntent = new Intent(context, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pausePi = PendingIntent.getBroadcast(context, notifyId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pausePi);
            }
        } else {
            // Switch off: both buttons are hidden, so the custom layout offers no pause or resume
            // control.
            if (useRemoteViews) {
                remoteViews.setViewVisibility(R.id.downloadpauseBtn, View.GONE);
                remoteViews.setViewVisibility(R.id.downloadResumeBtn, View.GONE);
            }
        }
        TapADLogger.d("NotificationActivity taskStart id = " + notifyId + " apk = " + adInfo.appInfo.packageName);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps a clear-all action from removing the notification while the download
        // runs.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Glide's blocking get() runs on the io scheduler and the result is applied on the main
        // thread. Errors are ignored, so a failed icon load leaves the default icons in place.
        Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> emitter) {
                        try {
                            Bitmap bitmap = Glide.with(getContext())
                                    .asBitmap()
                                    .load(adInfo.appInfo.appIconImage.imageUrl)
                                    .submit()
                                    .get();
                            emitter.onNext(bitmap);
                            emitter.onComplete();
                        } catch (Throwable e) {
                            emitter.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (usesRemoteViews()) {
                                getRemoteViews().setImageViewBitmap(R.id.downloadLogoImg, bitmap);
                            } else {
                                getBuilder().setLargeIcon(bitmap);
                            }
                            // The repost builds from the shared builder, so it also carries any
                            // progress already written by progress().
                            if (taskIdsByPackage.containsValue(notifyId)) {
                                getNotificationManager().notify(getNotifyId(), getBuilder().build());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
        // The first post happens right away; the icon update above arrives later as a separate
        // repost.
        if (taskIdsByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentOffset, @NonNull SpeedCalculator info) {

    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int responseCode, int blockCount, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    /**
     * Called once the total length is known. Example for sizeDivisor: with a total of
     * 5,000,000,000 bytes, (4,999,999,999 / 2,147,483,647) + 1 = 2 + 1 = 3, and 5,000,000,000 / 3
     * ≈ 1,666,666,666, which fits in an int.
     */
    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        TapADLogger.d("NotificationActivity infoReady " + info + " id = " + notifyId);
        if (info.getTotalLength() > Integer.MAX_VALUE) {
            sizeDivisor = (int) ((info.getTotalLength() - 1) / Integer.MAX_VALUE + 1);
            sizeDivisor = Math.max(sizeDivisor, 1);
        }
        if (!useRemoteViews) {
            // The bar is still marked indeterminate here; progress() switches it to a determinate
            // bar.
            builder.setProgress(
                    (int) (info.getTotalLength() / sizeDivisor), (int) (info.getTotalOffset() / sizeDivisor), true);
        } else {
            remoteViews.setProgressBar(
                    R.id.downloadProgressNotify, (int) (info.getTotalLength() / sizeDivisor), (int) (info.getTotalOffset() / sizeDivisor), true);
        }
        if (taskIdsByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * Fills in the title, percentage, bar and remaining time on each progress tick, and calls
     * taskStart first if it was skipped.
     */
    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        TapADLogger.d("NotificationActivity progress " + currentOffset + " id = " + notifyId);
        if (!started) {
            taskStart(task);
        }
        // When there is no breakpoint info, total falls back to 1, so the divisions below never
        // see zero from this source.
        long total = task.getInfo() == null ? 1 : task.getInfo().getTotalLength();
        long current = currentOffset;
        // Despite its name, this value is the remaining time in seconds: (total - current) / bytes
        // per second, with the rate clamped to at least 1. Example: (10,000,000 − 4,000,000) /
        // 500,000 = 12.
        int speed = (int) ((total - current) / Math.max(taskSpeed.getBytesPerSecondFromBegin(), 1));
        if (useRemoteViews) {
            remoteViews.setTextViewText(R.id.downloadTitle, adInfo.materialInfo.title);
            if (total != 0) {
                // Computed in long arithmetic and guarded against a total of 0. Example: 4,000,000
                // × 100 / 10,000,000 = 40%.
                remoteViews.setTextViewText(R.id.downloadProgressTv, current * 100 / total + "%");
            }
            remoteViews.setProgressBar(R.id.downloadProgressNotify, (int) (total / sizeDivisor), (int) (current / sizeDivisor), false);
            // The downloadSize view shows the text returned by speedFromBegin(), not a byte count.
            remoteViews.setTextViewText(R.id.downloadSize, taskSpeed.speedFromBegin());
            remoteViews.setTextViewText(R.id.downloadSpeed, context.getString(R.string.tapad_download_Remaining_time) + " " + speed + context.getString(R.string.tapad_download_second));
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress((int) (total / sizeDivisor), (int) (current / sizeDivisor), false);
            if (total != 0) {
                builder.setContentInfo(current * 100 / total + "%");
            }
            builder.setContentText(context.getString(R.string.tapad_download_Remaining_time) + " " + speed + context.getString(R.string.tapad_download_second));
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        if (taskIdsByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Calling taskStart first guarantees that notifyId and the icon are set before the end state
     * is drawn.
     */
    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        if (!started) {
            taskStart(task);
        }
        TapADLogger.d("NotificationActivity taskEnd " + cause + " id = " + notifyId);
        updateDownloadState(cause, task);
    }

    /**
     * Acts only when paused is true and taskStart has assigned an id. It hides the bar, shows the
     * retry text and reposts about one second later.
     */
    public void updatePausedState(boolean paused) {
        if (!paused || notifyId <= 0) {
            return;
        }
        if (useRemoteViews) {
            remoteViews.setViewVisibility(R.id.downloadProgressNotify, View.GONE);
            remoteViews.setTextViewText(R.id.downloadSize, context.getString(R.string.tapad_download_download_error_retry));
        } else {
            builder.setContentText(context.getString(R.string.tapad_download_download_error_retry));
            builder.setProgress(0, 0, false);
        }

        if (taskIdsByPackage.containsValue(notifyId)) {
            Timer timer = new Timer();
            // The builder is built inside the timer thread when it fires, so changes made before
            // then are included. The id is checked again because a newer download may have
            // replaced it, and the timer cancels itself so its thread ends.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getTaskIdMap().containsValue(notifyId)) {
                        notificationManager.notify(notifyId, builder.build());
                    }
                    timer.cancel();
                }
            }, 1000);
        }
    }

    /**
     * Must run before any listener callback. On API 26 and up it registers a silent channel.
     * setOnlyAlertOnce stops the repeated progress posts from alerting again.
     */
    public synchronized void createNotification() {
        notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "TapAdNotification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH);
        if (!useRemoteViews) {
            builder.setOngoing(true);
        } else {
            // DecoratedCustomViewStyle wraps the custom layout in the system notification header.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.tapad_download_custom_notification_layout);
            builder.setCustomContentView(remoteViews);
        }
    }

    /**
     * Draws the final state. With the custom layout, it clears the progress texts, hides the bar
     * and, when the switch is enabled, shows a resume button. It then chooses a tap action and
     * posts after a one-second delay.
     */
    public void updateDownloadState(EndCause cause, DownloadTask task) {
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        log("NotificationDownloadListener updateDownloadSuccessState:cause" + cause + ",Task:" + (task != null ? ("id:" + task.getId() + ", url:" + task.getUrl()) : ""));

        int cancelableSwitch = ConfigStore.get("download_cancelable_switch", Integer.class, -1);
        if (useRemoteViews) {
            remoteViews.setTextViewText(R.id.downloadTitle, adInfo.materialInfo.title);
            remoteViews.setTextViewText(R.id.downloadProgressTv, "");
            remoteViews.setTextViewText(R.id.downloadSize, cause == EndCause.COMPLETED ?
                    context.getString(R.string.tapad_download_download_complete) : context.getString(R.string.tapad_download_download_error_retry));
            remoteViews.setTextViewText(R.id.downloadSpeed, "");
            remoteViews.setViewVisibility(R.id.downloadProgressNotify, View.GONE);
            if (cancelableSwitch == Constants.DownloadSwitch.ENABLED) {
                Intent resumeIntent = new Intent(context, ApkNotificationReceiver.class);
                resumeIntent.setAction("notificaton_resume");
                resumeIntent.putExtra("download_task_tag", (String) task.getTag());
                resumeIntent.putExtra("ad", adInfo);
                resumeIntent.putExtra("notifyId", notifyId);
                if (task.getFile() != null) {
                    resumeIntent.putExtra("filePath", task.getFile().getAbsolutePath());
                }
                // The receiver tells the two cases apart by this extra: 0 means completed, and -1
                // means any other end cause.
                resumeIntent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
                // Shares the notifyId request code with the content intent below, but this intent
                // has an action and that one has none, so the two PendingIntents stay separate.
                PendingIntent resumePi = PendingIntent.getBroadcast(context, notifyId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setViewVisibility(R.id.downloadpauseBtn, View.GONE);
                remoteViews.setViewVisibility(R.id.downloadResumeBtn, View.VISIBLE);
                if (cause == EndCause.COMPLETED) {
                    remoteViews.setTextViewText(R.id.downloadResumeBtn,"安装");
                }
                remoteViews.setOnClickPendingIntent(R.id.downloadResumeBtn, resumePi);
            }
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress(0, 0, false);
            builder.setContentText(cause == EndCause.COMPLETED ?
                    context.getString(R.string.tapad_download_download_complete) : context.getString(R.string.tapad_download_download_error_retry));
        }

        Intent intent = new Intent(context, ApkNotificationReceiver.class);
        intent.putExtra("ad", adInfo);
        intent.putExtra("notifyId", notifyId);
        if (task != null && task.getFile() != null) {
            String filePath = task.getFile().getAbsolutePath();
            log("NotificationDownloadListener filePath:" + filePath);
            intent.putExtra("filePath", filePath);
        } else {
            log("NotificationDownloadListener no file found");
        }
        int success = cause == EndCause.COMPLETED ? 0 : -1;
        PendingIntent pendingIntent = null;
        // On success with app info present, tapping opens an activity that installs or opens the
        // app; any exception leaves pendingIntent null.
        if (success == 0 && task != null) {
            try {
                if (adInfo.appInfo != null) {
                    Intent newIntent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(context, task.getFile(), adInfo, new InstallHelper.ResultCallback() {
                        @Override
                        public void onResult(boolean installBySelf) {
                            log("NotificationDownloadListener install callback onResult");
                        }
                    });
                    pendingIntent = PendingIntent.getActivity(context, notifyId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    log("NotificationDownloadListener get (install app)/(open app) pendingIntent success");
                }
            } catch (Throwable e) {
            }
        }
        // The fallback is a broadcast to ApkNotificationReceiver that carries the ad, the id, the
        // file path when one exists, and the success code.
        if (pendingIntent == null) {
            intent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
            pendingIntent =
                    PendingIntent.getBroadcast(context, notifyId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            log("NotificationDownloadListener use origin logic to send broadcast");
        }

        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // A completed download is dismissed on tap, while a failed one stays in place so the retry
        // text remains visible.
        notification.flags = success == 0 ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;
        // As in updatePausedState, the id is checked both when the timer is scheduled and when it
        // fires, so a replaced notifier does not post.
        if (taskIdsByPackage.containsValue(notifyId)) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getTaskIdMap().containsValue(notifyId)) {
                        notificationManager.notify(notifyId, notification);
                    }
                    timer.cancel();
                }
            }, 1000);
        }
    }

    /**
     * The body is empty, so the messages passed by updateDownloadState are not written anywhere.
     */
    public final void log(String content) {
    }

    //-----------------------------getter-----------------------------------------------

    private boolean usesRemoteViews() {
        return useRemoteViews;
    }

    private RemoteViews getRemoteViews() {
        return remoteViews;
    }

    /**
     * Returns the shared static map with a raw type; taskStart assigns it to a typed variable, and
     * the timer tasks call containsValue on it with the boxed notifyId.
     */
    private static ConcurrentHashMap getTaskIdMap() {
        return taskIdsByPackage;
    }

    private NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * Reads the field when called, so the icon callback posts under whatever id the notifier holds
     * at that moment.
     */
    private int getNotifyId() {
        return notifyId;
    }

    private NotificationManager getNotificationManager() {
        return notificationManager;
    }

    private Context getContext() {
        return context;
    }

}
