package com.draronia.shortsmaker.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draronia.shortsmaker.KliporaApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.AppLinkLauncher;
import app.ui.AppLog;
import app.ui.LinkLauncher;

public final class LinkOpener {
    /**
     * Prefix for a Play web details page; an application id is appended after the trailing "id=".
     */
    public static final String PLAY_WEB = "https://play.google.com/store/apps/details?id=";

    private LinkOpener() {
    }

    /**
     * The package is checked before the category, so the Play Store intent from fallbacks, which
     * has no browsable category, gets its own label.
     */
    public static String describe(Intent i) {
        if ("com.android.vending".equals(i.getPackage())) {
            return "the Play Store page";
        }
        if (i.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            return "the browser";
        }
        return "any app that opens it";
    }

    public static List<Intent> fallbacks(Intent orig) {
        ArrayList<Intent> out = new ArrayList<>();
        if (orig == null || orig.getData() == null) {
            return out;
        }
        String url = orig.getData().toString();
        // FLAG_ACTIVITY_NEW_TASK is added because an activity cannot be started from a
        // non-Activity context without it, and open may launch with the application context.
        int flags = orig.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK;

        // Dropping the package lets any installed handler take the link when the named app could
        // not.
        if (orig.getPackage() != null) {
            Intent plain = new Intent(Intent.ACTION_VIEW, orig.getData());
            plain.setFlags(flags);
            out.add(plain);
        }

        String web = playWebUrl(url);
        if (web != null) {
            Intent vending = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
            vending.setPackage("com.android.vending");
            vending.setFlags(flags);
            out.add(vending);

            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            browser.setFlags(flags);
            out.add(browser);
        } else if (url.startsWith("http")) {
            Intent browser = new Intent(Intent.ACTION_VIEW, orig.getData());
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            browser.setFlags(flags);
            out.add(browser);
        }
        return out;
    }

    public static boolean isAdLink(Intent i) {
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction()) || i.getData() == null) return false;
        // An intent with an explicit component is not treated as an ad link, even if its data uses
        // one of the schemes below.
        if (i.getComponent() != null) return false;
        String scheme = i.getData().getScheme();
        if (scheme == null) return false;
        // Locale.US keeps the lowercasing free of locale-specific case rules.
        switch (scheme.toLowerCase(Locale.US)) {
            case "market":
            case "http":
            case "https":
                return true;
            default:
                return false;
        }
    }

    /**
     * Groups the exception types that mean an activity start was refused rather than a fault in
     * the link itself.
     */
    public static boolean isLaunchFailure(Throwable t) {
        return t instanceof android.content.ActivityNotFoundException
                || t instanceof SecurityException
                || t instanceof IllegalStateException;
    }

    /**
     * Any failure in logging is swallowed so that logging can never break an open attempt or hide
     * the exception it reports.
     */
    public static void log(String entry) {
        try {
            AppLog.addEntry(entry, false);
        } catch (Throwable ignored) {
        }
    }

    public static void open(Context app, Activity host, Intent i, LinkLauncher ad) {
        // A finishing activity is avoided as the launch context, and the application context is
        // used instead.
        Context ctx = (host != null && !host.isFinishing()) ? host : app;
        try {
            KliporaApp.launch((KliporaApp) ((AppLinkLauncher) ad).app, ctx, i);
            log("Ad link opened" + (ctx == host ? " from the ad screen" : ""));
            return;
        } catch (RuntimeException first) {
            // The application context gets its own retry only when the host activity was tried
            // first.
            if (ctx != app) {
                try {
                    KliporaApp.launch((KliporaApp) ((AppLinkLauncher) ad).app, app, i);
                    log("Ad link opened");
                    return;
                } catch (RuntimeException ignored) {
                }
            }
            for (Intent alt : fallbacks(i)) {
                try {
                    // Fallbacks use the same context as the first attempt, which is the host
                    // activity when it was usable.
                    KliporaApp.launch((KliporaApp) ((AppLinkLauncher) ad).app, ctx, alt);
                    log("Ad link opened via " + describe(alt));
                    return;
                } catch (RuntimeException ignored) {
                }
            }
            log("Ad link could not be opened on this phone (" + first.getClass().getSimpleName() + ")");
            // The first exception is rethrown, not a later fallback error, so the caller sees why
            // the requested intent itself failed.
            throw first;
        }
    }

    public static String playWebUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        if (!u.toLowerCase(Locale.US).startsWith("market://")) {
            return null;
        }
        int q = u.indexOf('?');
        if (q < 0) {
            return null;
        }
        return "https://play.google.com/store/apps/details" + u.substring(q);
    }
}
