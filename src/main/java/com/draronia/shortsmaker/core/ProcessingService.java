/*
 * Runs one long media job at a time as a foreground service and reports its progress and outcome
 * through the shared FeatureFlags.INSTANCE. startJob resets that shared state, stores the request
 * in the static pendingJob, marks job_alive in the app preferences and starts the service. If the
 * phone refuses, it runs the job on a plain thread instead. onStartCommand posts the progress
 * notification, takes wake and Wi-Fi locks and hands the pending job to a worker thread.
 * runPipeline produces shorts or captions, records the result through flags.finish and clears
 * job_alive. Cancellation arrives as a CANCEL intent or a timeout and goes through cancelJob, and
 * showDoneNotification posts the final notice and stops the service.
 */
package com.draronia.shortsmaker.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import app.ui.AppLog;
import app.ui.CaptionSupport;
import app.ui.Canceller;
import app.ui.ChannelFactory;
import app.ui.DispatchRunnable;
import app.ui.ExpandedTextStyle;
import app.ui.FeatureFlags;
import app.ui.ForegroundCompat;
import app.ui.JobRequest;
import app.ui.JobRunnable;
import app.ui.MainUiTask;
import app.ui.NotificationAction;
import app.ui.NotificationBuilder;
import app.ui.NotificationPoster;
import app.ui.NotificationUpdater;
import app.ui.ServiceStarter;
import app.ui.StringBuild;
import app.ui.VideoProject;
import app.ui.YoutubeDownloader;

public class ProcessingService extends Service {
    /**
     * Hand-off slot between startJob and onStartCommand; each reader takes the value and sets it
     * to null, so a request runs at most once.
     */
    public static volatile JobRequest pendingJob;
    /**
     * Read by cancelJob to reach the running job's canceller; nothing happens when it is null.
     */
    public static volatile JobRunner activeRun;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public Thread worker;
    /**
     * Set when the wake lock is taken.
     */
    public volatile long lastWakeAt;
    public long startTime;
    public String statusText = "";
    public int stage = -2;

    /**
     * FeatureFlags state 3 gives a tappable notice with the summary, or "Done" when there is none.
     * State 5 stops the service with no notice, and runPipeline uses that state for a cancelled
     * non-caption job. Any other state shows errorText under "Couldn't finish". Every path
     * releases the locks and stops the foreground service.
     */
    public static void showDoneNotification(ProcessingService service, String summary) {
        FeatureFlags flags = FeatureFlags.INSTANCE;
        int state = flags.state;
        String title;
        String text;
        if (state == 3) {
            String prefix = "\u2728 ";
            String body = summary == null ? "Done" : summary;
            title = prefix + body;
            text = "Tap to watch, caption and save";
        } else if (state == 5) {
            service.releaseLocks();
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
            return;
        } else {
            text = flags.errorText;
            title = "Couldn't finish";
        }
        NotificationBuilder builder = new NotificationBuilder(service, "Klipora_Done");
        Notification notification = builder.notification;
        notification.icon = R.drawable.ic_stat_klipora;
        builder.title = NotificationBuilder.limitLength(title);
        builder.text = NotificationBuilder.limitLength(text);
        ExpandedTextStyle style = new ExpandedTextStyle(25, false);
        style.bigText = NotificationBuilder.limitLength(text);
        builder.setStyle(style);
        builder.addFlag(Notification.FLAG_AUTO_CANCEL);
        builder.color = -8626945;
        Intent intent = new Intent(service, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification result = builder.build();
        // A SecurityException from posting is swallowed so that the locks are still released and
        // the service still stops.
        try {
            new NotificationPoster(service).post(1002, result);
        } catch (SecurityException ignored) {
        }
        service.releaseLocks();
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    /**
     * The cancelled flag is set before the child processes and FFmpeg sessions are torn down, so
     * the job sees the cancellation when its current step aborts. With no recorded session ids,
     * every FFmpegKit session is cancelled; otherwise only the recorded ones are. Errors from
     * FFmpegKit are ignored.
     */
    public static void cancelJob() {
        JobRunner run = activeRun;
        if (run != null) {
            Canceller canceller = run.canceller;
            canceller.cancelled = true;
            YoutubeDownloader.destroyProcesses(canceller);
            try {
                if (canceller.sessionIds.isEmpty()) {
                    FFmpegKit.cancel();
                } else {
                    Iterator iterator = canceller.sessionIds.iterator();
                    while (iterator.hasNext()) {
                        FFmpegKit.cancel(((Long) iterator.next()).longValue());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static void createChannels(ContextWrapper ctx) {
        // Notification channels exist only from API 26, and older versions post without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            NotificationChannel background = ChannelFactory.backgroundChannel();
            ChannelFactory.configureBackground(background);
            ChannelFactory.configureBackgroundExtras(background);
            NotificationChannel done = ChannelFactory.doneChannel();
            ChannelFactory.configureDone(done);
            nm.createNotificationChannel(background);
            nm.createNotificationChannel(done);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service cannot be bound; it is used only through start commands.
        return null;
    }

    /**
     * Kind 1 creates shorts and stores the new project in the shared state. Any other kind changes
     * captions on the project that is already open, and throws "No project open" when none is
     * open. The summary names the outcome, for example 1 clip gives "1 short is ready" and 3 give
     * "3 shorts are ready". A null caption style reads as "Captions removed".
     */
    public static String runPipeline(Context ctx, JobRunner run, JobRequest job) {
        String summary = null;
        FeatureFlags flags = FeatureFlags.INSTANCE;
        try {
            try {
                if (job.kind == 1) {
                    // The audio language chosen on the preview decides which track the downloads take.
                    YoutubeDownloader.preferredLanguage = job.audioLang == null ? "" : job.audioLang;
                    VideoProject proj = run.createShorts(job);
                    flags.project = proj;
                    StringBuilder sb = new StringBuilder();
                    sb.append(proj.clips.size());
                    String suffix = proj.clips.size() == 1 ? " short is" : " shorts are";
                    sb.append(suffix);
                    sb.append(" ready");
                    summary = sb.toString();
                } else {
                    VideoProject existing = flags.project;
                    if (existing == null) {
                        throw new Exception("No project open");
                    }
                    run.addCaptions(job, existing);
                    summary = job.style == null ? "Captions removed" : "Captions added";
                }
                // The warnings list is read under its own lock and joined one per line, or stored
                // as null when it is empty.
                synchronized (run.warnings) {
                    flags.notes = run.warnings.isEmpty() ? null : TextUtils.join("\n", run.warnings);
                }
                AppLog.addEntry("✓ " + summary, false);
                flags.finish(3, null);
            } catch (Throwable error) {
                // A cancelled caption job ends with state 3, which keeps the open project shown.
                // Other cancelled jobs end with 5, which showDoneNotification treats as a silent
                // stop.
                if (error instanceof CancelToken.Cancelled) {
                    AppLog.addEntry("Cancelled by user", true);
                    if (job.kind == 2) {
                        flags.finish(3, null);
                    } else {
                        flags.finish(5, null);
                    }
                } else {
                    String msg;
                    if (error.getMessage() == null) {
                        msg = error.toString();
                    } else {
                        msg = error.getMessage();
                    }
                    if (error instanceof OutOfMemoryError) {
                        msg = "Your phone ran out of memory while processing. Close other apps and retry (or pick fewer shorts / 720p).";
                    } else {
                        boolean storageFull = false;
                        // read only so that the runner class is initialised
                        Semaphore semaphore = JobRunner.slots;
                        // The whole cause chain is searched for storage-full wording, ignoring
                        // case. String.valueOf turns a null message into "null", so a cause
                        // without a message is simply passed over.
                        Throwable t = error;
                        while (true) {
                            if (t == null) {
                                break;
                            }
                            String m = String.valueOf(t.getMessage()).toLowerCase(Locale.US);
                            if (m.contains("no space left")) {
                                storageFull = true;
                                break;
                            }
                            if (m.contains("enospc")) {
                                storageFull = true;
                                break;
                            }
                            if (m.contains("disk full")) {
                                storageFull = true;
                                break;
                            }
                            t = t.getCause();
                        }
                        if (storageFull) {
                            msg = "Your phone is almost out of storage. Free up some space (about 500 MB) and retry.";
                        }
                    }
                    AppLog.addEntry("FAILED: " + msg, true);
                    // A failed caption job also keeps state 3 but passes the message and shows it
                    // in the status line. Other failed jobs end with state 4.
                    if (job.kind == 2) {
                        flags.statusLine = msg;
                        flags.finish(3, msg);
                    } else {
                        flags.finish(4, msg);
                    }
                }
            }
        } catch (Throwable t2) {
            // Anything that escapes the handlers still clears job_alive before it propagates,
            // matching the normal path below.
            CaptionSupport.getAppPrefs(ctx).edit().putBoolean("job_alive", false).apply();
            throw t2;
        }
        CaptionSupport.getAppPrefs(ctx).edit().putBoolean("job_alive", false).apply();
        return summary;
    }

    /**
     * Returns false and changes nothing while a job is running. Otherwise it returns true, even
     * when the service is refused and the job runs inline.
     */
    public static boolean startJob(Context ctx, JobRequest job) {
        FeatureFlags flags = FeatureFlags.INSTANCE;
        if (flags.isRunning()) {
            return false;
        }
        // Stored before the service starts, so onStartCommand finds it.
        pendingJob = job;
        int jobType = job.kind;
        synchronized (flags) {
            flags.jobType = jobType;
            flags.state = 2;
            // Five stages are tracked. Caption jobs (kind 2) use only stage 4 and mark stages 0 to
            // 3 skipped, and other jobs start at stage 0 with stage 4 skipped.
            flags.stageIndex = jobType == 2 ? 4 : 0;
            flags.percent = 0;
            flags.errorText = "";
            flags.notes = null;
            flags.statusLine = "Starting\u2026";
            flags.detailLine = "";
            flags.startedAt = System.currentTimeMillis();
            for (int i = 0; i < 5; i++) {
                flags.stageFraction[i] = 0.0;
                flags.stageStartedAt[i] = 0L;
                flags.stageEndedAt[i] = 0L;
                flags.stageEstimate[i] = 0.0;
                flags.stageSkipped[i] = false;
            }
            if (jobType == 2) {
                for (int i = 0; i < 4; i++) {
                    flags.stageSkipped[i] = true;
                }
            } else {
                flags.stageSkipped[4] = true;
            }
            flags.stageStartedAt[flags.stageIndex] = flags.startedAt;
            flags.activeIndex = -1;
            flags.remainingSeconds = -1.0;
            flags.progressDone = 0.0;
            flags.progressTotal = 0.0;
            flags.lastReportedPercent = -1;
            // Listeners are notified through the handler after the reset.
            flags.handler.post(new DispatchRunnable(flags, 9));
        }
        // job_alive and its timestamp persist outside the process, and runPipeline clears
        // job_alive when it ends.
        CaptionSupport.getAppPrefs(ctx).edit().putBoolean("job_alive", true).putLong("job_alive_at", System.currentTimeMillis()).apply();
        try {
            Intent svc = new Intent(ctx, ProcessingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceStarter.startForegroundService(ctx, svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Throwable e) {
            AppLog.addEntry("Background mode refused by the phone (" + e.getClass().getSimpleName() + "), running in the app", true);
            // pendingJob is taken and cleared so that a late onStartCommand cannot start the same
            // job a second time.
            JobRequest pending = pendingJob;
            pendingJob = null;
            if (pending != null) {
                new Thread(new MainUiTask(9, ctx.getApplicationContext(), pending), "klipora-pipeline-inline").start();
            }
        }
        return true;
    }

    /**
     * Builds the ongoing progress notification. Its Cancel action sends the CANCEL action back to
     * this service, and onStartCommand handles that before anything else. The percent is added
     * only when progress is above zero and is capped at 100. For example, 42 gives "Creating
     * shorts • 42%" and 130 gives "… 100%".
     */
    public final Notification buildNotification(String line1, int progress, boolean indeterminate) {
        Intent cancelIntent = new Intent(this, ProcessingService.class).setAction("com.draronia.shortsmaker.CANCEL");
        PendingIntent cancelPi = PendingIntent.getService(this, 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = FeatureFlags.INSTANCE.jobType == 2 ? "Adding captions" : "Creating shorts";
        String body = title;
        if (progress > 0) {
            StringBuilder sb = StringBuild.startWith(title, " \u2022 ");
            sb.append(Math.min(100, progress));
            sb.append("%");
            body = sb.toString();
        }

        NotificationBuilder builder = new NotificationBuilder(this, "Klipora_Background");
        Notification notification = builder.notification;
        notification.icon = R.drawable.ic_stat_klipora;
        builder.title = NotificationBuilder.limitLength(body);
        builder.text = NotificationBuilder.limitLength(line1);
        builder.progressMax = 100;
        builder.progress = progress;
        builder.indeterminate = indeterminate;
        builder.addFlag(Notification.FLAG_ONGOING_EVENT);
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.silent = true;
        builder.color = -8626945;
        builder.category = Notification.CATEGORY_PROGRESS;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.actions.add(new NotificationAction(0, "Cancel", cancelPi));

        return builder.build();
    }

    /**
     * Each lock is released only if held and inside its own try, so this is safe to call from
     * several stop paths, and a failure on one lock never skips the other.
     */
    public final void releaseLocks() {
        try {
            PowerManager.WakeLock wl = this.wakeLock;
            if (wl != null && wl.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        try {
            WifiManager.WifiLock wifi = this.wifiLock;
            if (wifi != null && wifi.isHeld()) {
                this.wifiLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request returns before any foreground start or lock handling, so it only
        // cancels the job and starts nothing.
        boolean cancelRequested = intent != null;
        if (cancelRequested) cancelRequested = "com.draronia.shortsmaker.CANCEL".equals(intent.getAction());
        if (cancelRequested) {
            cancelJob();
            return START_NOT_STICKY;
        }
        // The foreground notification is posted before the worker check. A failure is only logged,
        // and the job still runs.
        createChannels(this);
        Notification notification = buildNotification("Starting\u2026", 0, true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.start(this, notification);
            } else {
                this.startForeground(ForegroundCompat.NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            AppLog.addEntry("Could not start background mode: " + e.getMessage(), true);
        }
        Thread thread = this.worker;
        // While a worker is alive, a new start leaves pendingJob untouched and starts no second
        // job.
        if (thread != null && thread.isAlive()) {
            return START_NOT_STICKY;
        }
        JobRequest job = pendingJob;
        pendingJob = null;
        if (job != null) {
            try {
                PowerManager power = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                this.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Klipora::Processing");
                // The locks are not reference counted, so a single release frees them. The wake
                // lock also expires on its own after 3600000 ms, which is one hour.
                this.wakeLock.setReferenceCounted(false);
                this.wakeLock.acquire(3600000L);
                this.lastWakeAt = System.currentTimeMillis();
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
                    this.wifiLock = wm.createWifiLock(mode, "Klipora::Wifi");
                    this.wifiLock.setReferenceCounted(false);
                    this.wifiLock.acquire();
                }
            } catch (Exception e) {
                AppLog.addEntry("Wake lock: " + e.getMessage(), true);
            }
            FeatureFlags state = FeatureFlags.INSTANCE;
            NotificationUpdater updater = new NotificationUpdater(this);
            // The updater is registered as a listener and also called once, so the notification
            // shows the current state at once.
            state.listeners.add(updater);
            updater.onJobChanged(state);
            Thread t = new Thread(new JobRunnable(this, job, state, updater, 7), "klipora-pipeline");
            this.worker = t;
            t.start();
            return START_NOT_STICKY;
        } else {
            // A start with no pending job stops the service unless a job is still running.
            if (!FeatureFlags.INSTANCE.isRunning()) {
                releaseLocks();
                this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                this.stopSelf();
            }
            return START_NOT_STICKY;
        }
    }

    @Override
    public final void onTimeout(int startId) {
        cancelJob();
        releaseLocks();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
