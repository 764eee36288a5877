/*
 * Runs one startup or periodic job chosen by mode. Mode 0 syncs per-app locales once on API 33 and
 * up and then marks AppLocales initialized. Mode 1 waits three seconds and prepares face
 * utilities, logging the outcome. Modes 2, 3 and 4 form a chain: a step is posted with a delay on
 * the main looper, and it hands profile writing to a one-thread executor. Mode 6 is the main
 * screen's ticker. Any other mode, 5 included, initializes the YoutubeDL engine and then releases
 * waiters on engineReady.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.draronia.shortsmaker.MainActivity;
import com.yausername.youtubedl_android.YoutubeDL;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final Context context;
    public final int mode;

    public StartupTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Mode 6: the main screen's one-second ticker. It refreshes the PRO and unlock countdowns and
     * posts itself again on the screen's mainHandler, which onStop empties.
     */
    public StartupTask(MainActivity activity) {
        this.mode = 6;
        this.context = activity;
    }

    /**
     * Starts the mode 2 chain; the initializer argument isn't stored.
     */
    public StartupTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.mode = 2;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = this.context;
                int sdk = Build.VERSION.SDK_INT;
                // The holder service component's enabled state marks that the one-time sync has
                // already happened: the sync runs only while the component is not enabled, and the
                // component is enabled afterwards.
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListHolder locales;
                        l1:
                        {
                            // Uses the first live AppLocales delegate that has an app context to
                            // get the locale manager; cleared references and delegates without a
                            // context are skipped.
                            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                                Iterator it = AppLocales.activeRefs.iterator();
                                while (true) {
                                    WeakIterator li = (WeakIterator) it;
                                    Object localeManager;
                                    if (li.hasNext()) {
                                        AppLocales delegate = (AppLocales) ((WeakReference) li.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context appContext = ((LocaleHost) delegate).appContext;
                                        if (appContext == null) {
                                            continue;
                                        }
                                        localeManager = appContext.getSystemService(Context.LOCALE_SERVICE);
                                    } else {
                                        localeManager = null;
                                    }
                                    if (localeManager != null) {
                                        locales = new LocaleListHolder(new LocaleListWrapper(LocaleListApi.fromManager(localeManager)));
                                        break l1;
                                    }
                                    break;
                                }
                                // No delegate yielded a manager, so the list is treated as empty.
                                locales = LocaleListHolder.EMPTY;
                            } else {
                                locales = AppLocales.fallbackLocales;
                                if (locales == null) {
                                    locales = LocaleListHolder.EMPTY;
                                }
                            }
                        }
                        // Locale tags stored by the app are copied into the system manager only
                        // when the system holds no app locales, so an existing system choice wins.
                        if (locales.wrapper.list.isEmpty()) {
                            String storedLocales = LocaleStore.readLocaleTags(context);
                            Object localeManager = context.getSystemService(Context.LOCALE_SERVICE);
                            if (localeManager != null) {
                                LocaleList localeList = LocaleStringConverter.fromTag(storedLocales);
                                LocaleListApi.applyToManager(localeManager, localeList);
                            }
                        }
                        // DONT_KILL_APP keeps the process running while the component is enabled.
                        // Once enabled, the sync is skipped on later runs.
                        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Set on every API level, even when no sync ran.
                AppLocales.initialized = true;
                return;
            }
            case 1: {
                Context context = this.context;
                // A fixed three-second delay before preparing; an interrupt just cuts the wait
                // short.
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
                try {
                    FaceUtils.prepare(context);
                    // The drained log is added as a normal entry on success and as an error entry
                    // on failure.
                    AppLog.addEntry(FaceUtils.drainLog(), false);
                } catch (Throwable t) {
                    try {
                        AppLog.addEntry(FaceUtils.drainLog(), true);
                    } catch (Throwable t2) {
                        // finishLoad runs on every path, including when logging the failure itself
                        // throws.
                        FaceUtils.finishLoad();
                        throw t2;
                    }
                }
                FaceUtils.finishLoad();
                return;
            }
            case 2: {
                Context context = this.context;
                Handler handler;
                // An async handler's messages aren't held back by sync barriers on the main
                // looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = HandlerCompat.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 ms and step 3 runs 5000 to
                // 5999 ms later.
                int jitterMs = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new StartupTask(context, 3), 5000 + jitterMs);
                return;
            }
            case 3: {
                // A pool with no core threads and one worker at most runs step 4 off the main
                // thread; with a zero keep-alive, the worker ends once idle.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new StartupTask(this.context, 4));
                return;
            }
            case 4: {
                ProfileInstaller.writeProfile(this.context);
                return;
            }
            case 6: {
                // Rescheduling stops once the activity is finishing.
                MainActivity activity = (MainActivity) this.context;
                if (activity.isFinishing()) {
                    return;
                }
                activity.updatePremiumStatus();
                activity.mainHandler.postDelayed(this, 1000L);
                return;
            }
            default: {
                Context context = this.context;
                try {
                    // Times the engine init and logs the elapsed milliseconds. On failure, it
                    // stores the message in engineError.
                    long startTime = System.currentTimeMillis();
                    YoutubeDL.getInstance().init(context);
                    YoutubeDownloader.engineStarted = true;
                    final long elapsedMs = System.currentTimeMillis() - startTime;
                    AppLog.addEntry("Video engine ready (" + elapsedMs + " ms)", false);
                } catch (Throwable t) {
                    try {
                        // String.valueOf turns a null message into the text "null".
                        YoutubeDownloader.engineError = String.valueOf(t.getMessage());
                        AppLog.addEntry("Video engine init failed: " + YoutubeDownloader.engineError, true);
                    } catch (Throwable t2) {
                        // engineReady is counted down on every path, including when logging the
                        // failure throws, so waiters are always released.
                        YoutubeDownloader.engineReady.countDown();
                        throw t2;
                    }
                }
                YoutubeDownloader.engineReady.countDown();
                if (YoutubeDownloader.engineStarted) {
                    // An update runs only after a successful init and when the last recorded
                    // update is more than 24 hours (86,400,000 ms) old. A missing preference reads
                    // as 0, which qualifies.
                    long lastUpdateMs = CaptionSupport.getAppPrefs(context).getLong("last_ytdlp_update", 0);
                    if (System.currentTimeMillis() - lastUpdateMs > 24 * 60 * 60 * 1000L) {
                        YoutubeDownloader.updateEngine(context, null);
                    }
                }
                return;
            }
        }
    }
}
