/*
 * Application class that runs process-wide startup and routes startActivity calls made on the
 * application context. onCreate registers an ActivityTracker, puts a CrashHandler in front of the
 * previous default handler, points AppLog at a debug file, creates the ProcessingService channels,
 * and starts background startup threads. Intents that LinkOpener marks as ad links go to
 * LinkOpener.open with the current activity as host; all other intents go straight to the
 * platform.
 */
package com.draronia.shortsmaker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.draronia.shortsmaker.core.LinkOpener;
import com.draronia.shortsmaker.core.ProcessingService;

import java.io.File;
import java.lang.ref.WeakReference;

import app.ui.ActivityTracker;
import app.ui.AppLinkLauncher;
import app.ui.AppLog;
import app.ui.CrashHandler;
import app.ui.DispatchRunnable;
import app.ui.StartupTask;

public class KliporaApp extends Application {

    /**
     * A weak reference, so a tracked activity can still be collected. get() can return null, and
     * that null is passed on as the host.
     */
    public static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    // Starting from the app itself goes straight to Application's startActivity, skipping the ad-link routing
    public static void launch(KliporaApp app, Context context, Intent intent) {
        if (context == app) {
            app.superStartActivity(intent);
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityTracker());

        // The previous handler is captured before replacement so CrashHandler can be given it.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, prev));
        try {
            // Any failure while setting up the log file is swallowed, and startup continues.
            AppLog.logFile = new File(getFilesDir(), "klipora_debug.log");
        } catch (Throwable ignored) {}

        ProcessingService.createChannels(this);

        new Thread(new StartupTask(getApplicationContext(), 5), "yt-init").start();
        // These threads are not started when the build fingerprint is "robolectric".
        if (!"robolectric".equals(Build.FINGERPRINT)) {
            // Low-priority daemon so the self-check never holds up the app
            Thread thread = new Thread(new StartupTask(getApplicationContext(), 1), "face-selfcheck");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        new Thread(new DispatchRunnable(this, 10), "fonts").start();

    }

    @Override
    public final void startActivity(Intent intent) {
        if (!LinkOpener.isAdLink(intent)) {
            super.startActivity(intent);
            return;
        }
        Activity host = currentActivity.get();
        LinkOpener.open(this, host, intent, new AppLinkLauncher(this, 8));
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        // Only a null-options ad link is routed through the one-argument overload. With options
        // present, even an ad link goes straight to the platform.
        if (options == null && LinkOpener.isAdLink(intent)) {
            startActivity(intent);
            return;
        }
        super.startActivity(intent, options);
    }

    private void superStartActivity(Intent intent) {
        super.startActivity(intent);
    }
}
