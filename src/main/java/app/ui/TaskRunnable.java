/*
 * Bundles many unrelated small jobs into one Runnable: taskId picks the branch in run(), and arg0,
 * arg1 and arg2 carry that job's inputs, with types that depend on the id. Jobs cover prefetched
 * video data, thumbnails, audio language lists, video frames, history images, transport events,
 * emoji font loading, rewarded-ad results and Unity Ads callback forwarding. Background jobs hand
 * results to the UI thread by posting another task, such as case 5 posting case 7. Constructors
 * fill the argument fields in different orders, so each must match the casts in its branch.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import androidx.emoji2.text.EmojiCompat;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.core.properties.SdkProperties;
import com.draronia.shortsmaker.CaptionStudioActivity;
import com.draronia.shortsmaker.MainActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 12 falls to the default branch.
     */
    public final int taskId;
    public final Object arg1;
    public final Object arg2;
    public final Object arg0;

    public TaskRunnable(Object arg0, Object arg1, Object arg2, int taskId) {
        this.taskId = taskId;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }


    /**
     * Like the first constructor but with the string first and the id third. Case 5 uses it for
     * case 7, whose casts expect the activity in arg1, the URL in arg0 and the bitmap in arg2.
     */
    public TaskRunnable(Object arg1, String arg0, int taskId, Object arg2) {
        this.taskId = taskId;
        this.arg1 = arg1;
        this.arg0 = arg0;
        this.arg2 = arg2;
    }


    /**
     * Fixed to case 3, with scheduler, event and payload in arg0, arg1 and arg2.
     */
    public TaskRunnable(FormatHelperTarget formatHelperTarget, DownloadEvent downloadEvent, MediaHelper mediaHelper, Payload payload) {
        this.taskId = 3;
        this.arg0 = formatHelperTarget;
        this.arg1 = downloadEvent;
        this.arg2 = payload;
    }

    /**
     * Fixed to case 6, with the URL in arg0, the canceller in arg1 and the activity in arg2.
     */
    public TaskRunnable(MainActivity mainActivity, String url, Canceller downloadState) {
        this.taskId = 6;
        this.arg2 = mainActivity;
        this.arg0 = url;
        this.arg1 = downloadState;
    }

    /**
     * Fixed to case 11, storing the listener, error and message that run() forwards to Unity Ads.
     */
    public TaskRunnable(IUnityAdsInitializationListener iUnityAdsInitializationListener, UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
        this.taskId = 11;
        this.arg1 = iUnityAdsInitializationListener;
        this.arg2 = unityAdsInitializationError;
        this.arg0 = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0:
                String url = (String) this.arg0;
                Canceller downloadState = (Canceller) this.arg1;
                LinkedBlockingQueue resultQueue = (LinkedBlockingQueue) this.arg2;
                // Each path through this try adds exactly one item, a RouteResult or an Exception,
                // so a consumer waiting on the queue always gets an answer.
                try {
                    JSONObject prefetched = YoutubeDownloader.takePrefetched(url, downloadState);
                    resultQueue.add(prefetched == null ? new Exception("list read earlier: none") : new RouteResult("list read earlier", prefetched, true));
                } catch (Throwable t) {
                    resultQueue.add(new Exception("list read earlier: " + YoutubeDownloader.shortError(t)));
                }
                return;
            case 1:
                CaptionStudioActivity captionStudio = (CaptionStudioActivity) this.arg0;
                Bitmap bmp = (Bitmap) this.arg1;
                FrameMode mode = (FrameMode) this.arg2;
                // A result that arrives after the screen has started closing is dropped.
                if (!captionStudio.isFinishing()) {
                    captionStudio.previewView.setBackgroundImage(bmp, mode);
                }
                return;
            case 2:
                CaptionStudioActivity languageStudio = (CaptionStudioActivity) this.arg1;
                String lang = (String) this.arg0;
                List<CaptionSegment> sample = (List) this.arg2;
                // The sample is applied only if the chosen language is still the one it was built
                // for; results for an earlier choice are dropped.
                if (!languageStudio.isFinishing() && lang.equals(languageStudio.scriptLanguage)) {
                    languageStudio.previewView.setSampleWords(sample);
                }
                return;
            case 3:
                FormatHelperTarget scheduler = (FormatHelperTarget) this.arg0;
                DownloadEvent event = (DownloadEvent) this.arg1;
                String backendName = event.backendName;
                Payload payload = (Payload) this.arg2;
                Logger logger = FormatHelperTarget.LOGGER;
                try {
                    Backend backend = scheduler.backendRegistry.get(backendName);
                    // An unregistered backend name is logged as a warning and the event is
                    // dropped.
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        return;
                    } else {
                        // The backend decorates the payload first; a ProgressSink holding
                        // scheduler, event and decorated payload is then run through the
                        // scheduler's guard.
                        Payload decorated = ((SimpleBackend) backend).decorate(payload);
                        ((EventStore) scheduler.guard).runGuarded(new ProgressSink(scheduler, event, decorated, 0));
                        return;
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
            case 4:
                AppInitializer appInitializer = (AppInitializer) this.arg0;
                EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (EmojiCompat.MetadataRepoLoaderCallback) this.arg1;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.arg2;
                try {
                    OrientationHelper config = OrientationHelper.create(appInitializer.context);
                    // A missing font provider config is thrown so the catch below reports it to
                    // the callback.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontLoader fontLoader = (FontLoader) config.loader;
                    // The executor is handed to the loader under its lock before load is called.
                    synchronized (fontLoader.lock) {
                        fontLoader.executor = threadPoolExecutor;
                    }
                    ((MetadataLoader) config.loader).load(new LoadCallback(loaderCallback, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    loaderCallback.onFailed(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 5:
                Activity activity = (MainActivity) this.arg1;
                String videoId = (String) this.arg0;
                String videoUrl = (String) this.arg2;
                // Sizes are tried from largest down; the first decoded image wider than 200 pixels
                // wins, and anything narrower moves on to the next size.
                for (String size : new String[]{"maxresdefault", "hqdefault", "mqdefault"}) {
                    try {
                        HttpClient httpClient = ClientFactory.defaultClient();
                        RequestBuilder requestBuilder = new RequestBuilder();
                        requestBuilder.url("https://i.ytimg.com/vi/" + videoId + "/" + size + ".jpg");
                        // execute() blocks on the network, so this case must run off the main
                        // thread.
                        HttpResponse response = httpClient.newCall(requestBuilder.build()).execute();
                        try {
                            if (response.isSuccessful() && response.body != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(response.body.byteStream());
                                if (bitmap != null && bitmap.getWidth() > 200) {
                                    // Post case 7 to the UI thread, with the activity, URL and
                                    // bitmap in the slots its casts expect.
                                    activity.runOnUiThread(new TaskRunnable(activity, videoUrl, 7, bitmap));
                                    response.close();
                                    return;
                                }
                            }
                            // An unsuccessful response, missing body or too-narrow image closes
                            // the response and moves on to the next size.
                            response.close();
                        } catch (Throwable th) {
                            try {
                                response.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    } catch (Exception ignored) {
                        // try the next thumbnail size
                    }
                }
                return;
            case 6:
                MainActivity host = (MainActivity) this.arg2;
                String videoUrl2 = (String) this.arg0;
                Canceller canceller = (Canceller) this.arg1;
                try {
                    String videoId2 = YoutubeDownloader.extractVideoId(videoUrl2);
                    List languages;
                    // An empty video id skips the network lookup and counts as zero languages.
                    if (videoId2.isEmpty()) {
                        languages = Collections.EMPTY_LIST;
                    } else {
                        try {
                            HttpClient client = ClientFactory.defaultClient();
                            // The first attempt passes visitor data fetched with the same client.
                            languages = JsonFormatHelper.listAudioLanguages(FormatUtil.fetchInnertubePlayer(videoId2, client, FormatUtil.fetchVisitorData(client)));
                        } catch (Throwable th) {
                            // retry once without a session
                            try {
                                languages = JsonFormatHelper.listAudioLanguages(FormatUtil.fetchInnertubePlayer(videoId2, ClientFactory.defaultClient(), null));
                            } catch (Throwable th2) {
                                // A second failure counts as no languages.
                                languages = Collections.EMPTY_LIST;
                            }
                        }
                    }
                    // Two or more languages are needed before a choice is offered; the player
                    // lookup posts with mode 0.
                    if (languages.size() >= 2) {
                        host.runOnUiThread(new AudioLanguagesTask(host, videoUrl2, languages, 0));
                    }
                    List prefetchedLanguages;
                    try {
                        // Reads the prefetched data for the same URL; any failure there counts as
                        // no languages.
                        prefetchedLanguages = JsonFormatHelper.listAudioLanguages(YoutubeDownloader.takePrefetched(videoUrl2, canceller));
                    } catch (Throwable th) {
                        prefetchedLanguages = Collections.EMPTY_LIST;
                    }
                    // The prefetched list posts its own choice with mode 1, so both lists can
                    // reach the UI.
                    if (prefetchedLanguages.size() >= 2) {
                        host.runOnUiThread(new AudioLanguagesTask(host, videoUrl2, prefetchedLanguages, 1));
                    }
                    // Logs the larger count: 3 from the player and 0 prefetched logs 3, and only
                    // the mode 0 task is posted.
                    AppLog.addEntry("Audio languages of this video: " + Math.max(languages.size(), prefetchedLanguages.size()), false);
                } catch (Throwable th) {
                    // Failures outside the inner catches are logged as information, not errors,
                    // and nothing is posted.
                    AppLog.addEntry("Audio language list unavailable (" + th.getClass().getSimpleName() + "); the original audio will be used", false);
                }
                return;
            case 7:
                MainActivity thumbHost = (MainActivity) this.arg1;
                String requestedUrl = (String) this.arg0;
                Bitmap thumbnail = (Bitmap) this.arg2;
                // The thumbnail is applied only if the activity still shows the URL it was fetched
                // for, so a late image for an earlier link is dropped.
                if (requestedUrl.equals(thumbHost.sourceUrl) && !thumbHost.isFinishing()) {
                    thumbHost.thumbnail = thumbnail;
                    thumbHost.ivVideoThumb.setImageBitmap(thumbnail);
                    return;
                }
                return;
            case 8:
                MainActivity frameHost = (MainActivity) this.arg1;
                String filePath = (String) this.arg0;
                ImageView targetView = (ImageView) this.arg2;
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                Bitmap frame = null;
                try {
                    mediaMetadataRetriever.setDataSource(filePath);
                    // Time is in microseconds (1.5 s).
                    frame = mediaMetadataRetriever.getFrameAtTime(1500000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // Frames wider than 360 are scaled to 360 wide, keeping the aspect ratio:
                    // 1920x1080 becomes 360x203, since 1080*360/1920 = 202.5 rounds to 203.
                    if (frame != null && frame.getWidth() > 360) {
                        frame = Bitmap.createScaledBitmap(frame, 360, Math.round(frame.getHeight() * 360.0F / frame.getWidth()), true);
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Release in finally so the retriever is freed on every path.
                        mediaMetadataRetriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // Posted even when frame is null, so the UI task runs once for every request.
                frameHost.runOnUiThread(new BitmapReadyTask(frameHost, frame, filePath, targetView, 4));
                return;
            case 9:
                AdShowListener adListener = (AdShowListener) this.arg0;
                UnityAds.UnityAdsShowCompletionState completionState = (UnityAds.UnityAdsShowCompletionState) this.arg1;
                Runnable action = (Runnable) this.arg2;
                MainActivity mainActivity = adListener.activity;
                // The pending action is cleared first, whatever the completion state.
                mainActivity.pendingAdAction = null;
                if (completionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    SharedPreferences prefs = mainActivity.getApplicationContext().getSharedPreferences("AppConfig", 0);
                    // Worked counts: a stored 4 becomes 5 and is saved; a stored 9 becomes 10,
                    // which writes the unlock time and the high_speed flag and saves 0.
                    int count = prefs.getInt("ads_watched_count", 0) + 1;
                    int storedCount = 0;
                    // the tenth completed ad unlocks the premium features and restarts the count
                    if (count >= 10) {
                        prefs.edit().putLong("premium_unlock_time", CaptionSupport.getTrustedTimeMillis(mainActivity)).putBoolean("high_speed", true).apply();
                        mainActivity.showToast("PRO and high-speed download unlocked for 24 hours");
                    } else {
                        storedCount = count;
                    }
                    prefs.edit().putInt("ads_watched_count", storedCount).apply();
                    mainActivity.refreshAdsState();
                    // The rewarded action runs only for a completed ad; any other state just shows
                    // a toast.
                    action.run();
                } else {
                    mainActivity.showToast("Ad skipped");
                }
                // A new rewarded ad is requested after every outcome.
                mainActivity.loadRewardedAd();
                return;
            case 10:
                ContentAdapter adapter = (ContentAdapter) this.arg0;
                File file = (File) this.arg1;
                HistoryHolder holder = (HistoryHolder) this.arg2;
                // Decodes on the calling thread and posts the result to the host's main handler; a
                // file that can't be decoded posts a null bitmap.
                Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath());
                ((MainActivity) adapter.host).mainHandler.post(new BitmapReadyTask(adapter, result, file, holder, 6));
                return;
            case 11:
                // Case 11, case 12 and the default branch pass their stored arguments unchanged to
                // static Unity Ads SDK methods.
                SdkProperties.a((IUnityAdsInitializationListener) this.arg1, (UnityAds.UnityAdsInitializationError) this.arg2, (String) this.arg0);
                return;
            case 12:
                UnityAds.a((IUnityAdsShowListener) this.arg1, (String) this.arg0, (Throwable) this.arg2);
                return;
            default:
                // Every id not matched above lands here and is cast for the load-listener forward.
                UnityAds.c((IUnityAdsLoadListener) this.arg1, (String) this.arg0, (Throwable) this.arg2);
                return;
        }
    }
}
