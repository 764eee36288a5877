/*
 * A single Runnable that picks one of many unrelated small jobs by its integer kind and casts
 * target and argument to the types that case expects. A mismatched kind, target or argument fails
 * with a ClassCastException when run. The jobs include advancing a serial task queue, wiring back
 * handling, finishing a scheduler job, granting caption credit, fetching video info, handling
 * rewarded-ad errors, running the processing pipeline, tagging views and updating the yt-dlp
 * engine. Some cases chain: case 5 queues a kind 6 task on the UI thread when it fails, and case
 * 16 posts a kind 17 task through the main handler, which the default branch handles.
 */
package app.ui;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.InitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.core.ProcessingService;
import com.draronia.shortsmaker.core.JobRunner;
import com.yausername.youtubedl_android.YoutubeDL;

/**
 * Runs one of several small tasks, chosen by its kind, with up to two arguments.
 */
public final class MainUiTask implements Runnable {

    /**
     * Selects the switch branch in run(). Any value outside 0 to 16, including the 17 set by the
     * second constructor, falls to the default branch.
     */
    public final int kind;
    /**
     * Untyped on purpose: each case casts them, so their real types depend on kind.
     */
    public final Object target, argument;

    public MainUiTask(int kind, Object target, Object argument) {this.kind = kind; this.target = target; this.argument = argument;}

    @Override public void run() {
        switch (kind) {
            case 0: { // run the task, then move the queue on
                SerialTaskQueue queue = (SerialTaskQueue) target;
                Runnable action = (Runnable) argument;
                // The finally block calls scheduleNext even when the action throws, so one failing
                // task does not stall every task queued behind it.
                try { action.run(); } finally { queue.scheduleNext(); }
                break;
            }
            case 1: { // register the back-invoker observer for the dispatcher
                androidx.activity.ComponentActivity component = (androidx.activity.ComponentActivity) target;
                androidx.activity.OnBackPressedDispatcher dispatcher = (androidx.activity.OnBackPressedDispatcher) argument;
                // Both checks run before the observer is added, so a null fails here rather than
                // later inside the lifecycle callback.
                NullChecks.checkNotNullParameter(component, "this$0");
                NullChecks.checkNotNullParameter(dispatcher, "$dispatcher");
                // once created, the dispatcher takes back events from the activity's own back-invoked dispatcher
                component.getLifecycle().addObserver((androidx.lifecycle.LifecycleEventObserver) (owner, event) -> {
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_CREATE) dispatcher.setOnBackInvokedDispatcher(component.getOnBackInvokedDispatcher());
                });
                break;
            }
            case 2: { // hand the payload to its handler
                ((PayloadHandler) target).handle((Payload) argument);
                break;
            }
            case 3: { // tell the job scheduler the job is done
                // The JobInfoSchedulerService cast checks the concrete service type, although only
                // the JobService method is used.
                JobService service = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) argument;
                // Passing false tells the scheduler the work is complete and should not be
                // retried.
                service.jobFinished(params, /* wantsReschedule= */ false);
                break;
            }
            case 4: { // after watching the reward ad, give the caption credit
                MainActivity activity = (MainActivity) target;
                Runnable next = (Runnable) argument;
                // The read of the current count and the write of the new one happen under the
                // class lock, so two grants made through this block cannot interleave and lose an
                // increment.
                synchronized (CaptionSupport.class) {
                    CaptionSupport.getAppPrefs(activity).edit()
                            .putInt("caption_credits",
                                    Math.min(5, CaptionSupport.getCaptionCredits(activity) + 1))
                            .apply();
                }
                // The UI refresh happens after the credit is stored, so the rows and summary read
                // the new count.
                activity.showToast("Captions unlocked for your next video");
                activity.updatePremiumRows();
                activity.updateCaptionSummary();
                // next is optional; a null means only the credit and UI refresh happen.
                if (next != null) {
                    next.run();
                }
                break;
            }
            case 5: { // fetch video info in the background for the preview screen
                MainActivity activity = (MainActivity) target;
                String videoId = (String) argument;
                try {
                    // Any exception from the prefetch or the info fetch skips the thumbnail loop
                    // and goes to the catch, which reports through kind 6.
                    YoutubeDownloader.prefetchVideo(videoId);
                    VideoInfo info = YoutubeDownloader.fetchVideoInfo(videoId);
                    Bitmap thumb = null;
                    // try the thumbnail variants from best to worst; stop at the first one wider than 200 px
                    for (String quality : new String[]{"maxresdefault", "hqdefault", "mqdefault"}) {
                        // Each variant has its own try, so a failed thumbnail request never fails
                        // the info fetch. The preview may then get a null thumbnail.
                        try {
                            RequestBuilder builder = new RequestBuilder();
                            builder.url("https://i.ytimg.com/vi/" + YoutubeDownloader.extractVideoId(videoId) + "/" + quality + ".jpg");
                            try (HttpResponse response = ClientFactory.defaultClient().newCall(builder.build()).execute()) {
                                if (response.isSuccessful()) {
                                    HttpBody body = response.body;
                                    if (body != null) {
                                        // thumb is overwritten on each successful response. If
                                        // maxresdefault decodes 120 px wide and hqdefault 480 px,
                                        // the loop stops with the 480 px bitmap. A later failed
                                        // request leaves the earlier bitmap, but a failed decode
                                        // sets it back to null.
                                        thumb = BitmapFactory.decodeStream(body.byteStream());
                                        if (thumb != null && thumb.getWidth() > 200) { break; }
                                    }
                                }
                            }
                        } catch (Exception ignored) { }
                    }
                    // The fetch runs on whatever thread invoked this task, so the result is handed
                    // to the UI thread before views are touched.
                    activity.runOnUiThread(new DeferredUiTask(activity, videoId, info, thumb, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new MainUiTask(6, activity, e));
                }
                break;
            }

            case 6: { // could not load the video info
                MainActivity activity = (MainActivity) target;
                Exception e = (Exception) argument;
                // Clearing the flag and hiding the progress layout undo the in-progress state
                // before the dialog appears.
                activity.fetchingVideoInfo = false;
                activity.layoutFetching.setVisibility(android.view.View.GONE);
                // getMessage() may be null, so the dialog can show a title with no detail.
                activity.showErrorDialog("Couldn't load this video", e.getMessage());
                break;
            }

            case 7: { // rewarded ad failed to load: retry with backoff and tell the log
                AdLoadListener listener = (AdLoadListener) target;
                UnityAds.UnityAdsLoadError err = (UnityAds.UnityAdsLoadError) argument;
                // Both flags are reset so the activity no longer counts an ad as loading or ready.
                listener.activity.adLoading = false;
                listener.activity.adLoaded = false;
                // 5s, 10s, 20s, 40s, then capped at 60s
                int attempt = listener.activity.adRetryCount++;
                // The shift is capped at 4 so the delay cannot overflow. Attempt 0 gives 5000 ms,
                // 3 gives 40000, and 4 gives 80000, cut to 60000; attempt 10 still shifts by 4 and
                // gives 60000.
                long retryDelay = attempt + 1 <= 0 ? 0 : Math.min(5000L << Math.min(attempt, 4), 60000L);
                // Integer division by 1000 logs whole seconds, for example 40000 ms as 40.
                AppLog.addEntry("Ads: no ad this time (" + err + "), trying again in " + retryDelay / 1000
                        + " s", false);
                // No retry is posted once the activity is finishing or destroyed.
                if (!listener.activity.isFinishing() && !listener.activity.isDestroyed()) {
                    // if the user is already waiting for a reward, don't make them wait minutes
                    listener.activity.uiHandler.postDelayed(listener.activity.adRetryTask,
                            listener.activity.pendingAdAction != null ? Math.min(retryDelay, 3000) : retryDelay);
                }
                break;
            }
            case 8: { // rewarded ad failed to show
                AdShowListener listener = (AdShowListener) target;
                UnityAds.UnityAdsShowError err = (UnityAds.UnityAdsShowError) argument;
                AppLog.addEntry("Ads: show failed (" + err + ")", false);
                MainActivity activity = listener.activity;
                // US-locale upper-casing keeps the substring checks independent of the device
                // language.
                String errorName = String.valueOf(err).toUpperCase(java.util.Locale.US);
                // errors that may pass: wait a short while for the reward once before giving up
                if (!activity.adShownFlag && (errorName.contains("NOT_READY") || errorName.contains("NO_CONNECTION")
                        || errorName.contains("INTERNAL") || errorName.contains("TIMEOUT"))) {
                    // adShownFlag limits the grace path to one use: a second transient error while
                    // it is set goes to the else branch and drops the pending reward.
                    activity.adShownFlag = true;
                    activity.showAdLoading();
                    // The timeout task is armed for 15 s while a fresh load is started, so the
                    // wait ends even if no ad arrives.
                    activity.uiHandler.postDelayed(activity.adTimeoutTask, 15000);
                    activity.loadRewardedAd();
                } else {
                    // Dropping the pending action means the reward the user asked for will not be
                    // granted; a new load is still started for next time.
                    activity.pendingAdAction = null;
                    activity.showToast("Ad not available right now");
                    activity.loadRewardedAd();
                }
                break;
            }
            case 9: { // run the job with a new session, kept in the service while the job runs
                Context context = (Context) target;
                JobRequest job = (JobRequest) argument;
                // activeRun is assigned inside the call's argument list, so it is set before the
                // pipeline starts and cleared only after runPipeline returns.
                ProcessingService.runPipeline(context, ProcessingService.activeRun = new JobRunner(context), job);
                ProcessingService.activeRun = null;
                break;
            }
            case 10: {
                ProcessingService service = (ProcessingService) target;
                String message = (String) argument;
                // Passes the given message to the service's completion notification.
                ProcessingService.showDoneNotification(service, message);
                break;
            }
            case 11: {
                ((android.widget.TextView) target).setTypeface((Typeface) argument);
                break;
            }
            case 12: // forward to the Unity SDK's initialization callback
                SdkProperties.c((InitializationListener) target, (String) argument);
                break;
            case 13:
                SdkProperties.b((IUnityAdsInitializationListener) target, (String) argument);
                break;
            case 14: // forward to the Unity SDK's load callback
                UnityAdsImplementation.b((IUnityAdsLoadListener) target, (String) argument);
                break;
            case 15: { // stamp the views with the current time and clear the second tag
                ViewTagSettings settings = (ViewTagSettings) target;
                android.view.View[] views = (android.view.View[]) argument;
                // NO_ID in either key disables that half, so settings can stamp only, clear only,
                // or both.
                if (settings.timeTagKey != android.view.View.NO_ID) {
                    for (android.view.View view : views) {
                        // nanoTime is read per view, so views in one call get slightly different
                        // stamps. If both keys are equal, the clear loop runs second and leaves
                        // the tag null.
                        view.setTag(settings.timeTagKey, System.nanoTime());
                    }
                }
                if (settings.clearTagKey != android.view.View.NO_ID) {
                    for (android.view.View view : views) {
                        view.setTag(settings.clearTagKey, null);
                    }
                }
                break;
            }
            case 16: { // update the yt-dlp engine, falling back to a direct download
                Context context = (Context) target;
                ChipSelectionHandler callback = (ChipSelectionHandler) argument;
                // ok starts true and is set false only by the outer catch.
                boolean ok = true;
                String msg;
                try {
                    try {
                        // Waits for the engine before either update path runs.
                        YoutubeDownloader.awaitEngine();
                        try {
                            YoutubeDL.UpdateStatus status = YoutubeDL.getInstance()
                                    .updateYoutubeDL(context, YoutubeDL.UpdateChannel._STABLE);
                            msg = (status == YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE ? "Already latest: " : "Updated to ")
                                    + YoutubeDL.getInstance().version(context);
                        } catch (Throwable t) {
                            // the library updater failed: download the binary directly
                            AppLog.addEntry("Library updater failed (" + t.getMessage()
                                    + "), downloading yt-dlp directly\u2026", true);
                            java.io.File engineFile = new java.io.File(context.getNoBackupFilesDir(),
                                    "youtubedl-android/yt-dlp/yt-dlp");
                            java.io.File parent = engineFile.getParentFile();
                            if (parent != null && !parent.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                parent.mkdirs();
                            }
                            // Writing to a separate .tmp file and renaming afterwards keeps a
                            // partial download from replacing the working engine file.
                            java.io.File tmp = new java.io.File(engineFile.getAbsolutePath() + ".tmp");
                            RequestBuilder builder = new RequestBuilder();
                            builder.url("https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp");
                            try (HttpResponse resp = ClientFactory.plainClient().newCall(builder.build()).execute()) {
                                HttpBody body;
                                if (!resp.isSuccessful() || (body = resp.body) == null) {
                                    throw new Exception("HTTP " + resp.code);
                                }
                                try (java.io.InputStream in = body.byteStream();
                                     java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                                    byte[] buf = new byte[65536];
                                    int r;
                                    // read returns -1 at end of stream, which ends the loop. Each
                                    // chunk is at most 64 KiB.
                                    while ((r = in.read(buf)) > 0) {
                                        out.write(buf, 0, r);
                                    }
                                }
                            }
                            // A file under 500,000 bytes is treated as incomplete and the rename
                            // is skipped, so the old engine stays in place.
                            if (tmp.length() < 500_000) {
                                throw new Exception("download incomplete");
                            }
                            if (!tmp.renameTo(engineFile)) {
                                throw new Exception("could not replace engine file");
                            }
                            //noinspection ResultOfMethodCallIgnored
                            engineFile.setExecutable(true, false);
                            // version() reports the library's own last update, not this file: ask the file.
                            msg = "Updated to " + YoutubeDL.getInstance().execute(new com.yausername.youtubedl_android.YoutubeDLRequest(
                                    new java.util.ArrayList<String>()).addOption("--version")).getOut().trim();
                        }
                        // remember when the engine was last updated
                        CaptionSupport.getAppPrefs(context)
                                .edit().putLong("last_ytdlp_update", System.currentTimeMillis()).apply();
                        AppLog.addEntry("yt-dlp: " + msg, false);
                    } catch (Throwable t) {
                        ok = false;
                        msg = "Update failed: " + t.getMessage();
                        // The error is logged, and the same message is shown to the user through
                        // the callback.
                        AppLog.addEntry(msg, true);
                    }
                } finally {
                    // The finally block resets the updating flag on every outcome, including a
                    // Throwable escaping the catch.
                    YoutubeDownloader.updating = false;
                }
                // The result goes to the main handler as a kind 17 task, which the default branch
                // shows; a null callback skips it.
                if (callback != null) ClientFactory.mainHandler.post(new MainUiTask(callback, ok, msg));
                break;
            }
            default: { // show the engine update result
                ChipSelectionHandler callback = (ChipSelectionHandler) target;
                String message = (String) argument;
                // Runs where the main handler runs; sets the engine subtitle and shows a toast
                // with the same text.
                callback.activity.tvYtEngineSub.setText(message);
                callback.activity.showToast(message);
                break;
            }
        }
    }

    /**
     * Builds the kind 17 task that case 16 posts and the default branch runs, with the callback as
     * target and the result text as argument; ok is taken but not stored.
     */
    public MainUiTask(ChipSelectionHandler target, boolean ok, String argument) {
        kind = 17;
        this.target = target;
        this.argument = argument;
    }
}
