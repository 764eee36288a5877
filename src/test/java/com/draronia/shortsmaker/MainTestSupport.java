package com.draronia.shortsmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draronia.shortsmaker.core.ProcessingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AtomicHelper;
import app.ui.CaptionSupport;
import app.ui.FeatureFlags;
import standin.AiService;
import standin.Media;
import standin.YoutubeService;

/** The stand-in services and the host's part for the main-screen tests. */
final class MainTestSupport {
	/** The 12 s video with English (original) and Hindi audio the YouTube stand-in serves. */
	static final String VIDEO = "moneyHabit1";
	static final String TITLE = "Three habits that save money";
	static String base;

	/** The application as the installer leaves it: the engine's native libraries in stubs/engine. */
	public static class App extends KliporaApp {
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
			// Each start is a new process on a device, where the engine library begins uninitialized.
			try {
				java.lang.reflect.Field f = com.yausername.youtubedl_android.YoutubeDL.class.getDeclaredField("initialized");
				f.setAccessible(true);
				f.setBoolean(null, false);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the YouTube and AI stand-ins once per run, on a free port, with the video and a yt-dlp release. */
	static synchronized void startServices() throws Exception {
		if (base == null) {
			File media = Files.createTempDirectory("main-media").toFile();
			Media.make(media, VIDEO, TITLE, 12, "en", "Why do most people never save money? They never track what they spend. "
					+ "Write down every purchase for thirty days and the habit changes everything.", "hi", "paise bachane ka ek hi tareeka hai");
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(media, "yt-dlp")))) {
				z.putNextEntry(new ZipEntry("yt_dlp/version.py"));
				z.write("__version__ = '2099.01.01'\n".getBytes());
				byte[] pad = new byte[600_000];
				new Random(1).nextBytes(pad);
				z.putNextEntry(new ZipEntry("yt_dlp/pad.bin"));
				z.write(pad);
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
			server.setExecutor(Executors.newCachedThreadPool());
			YoutubeService.register(server, media);
			AiService.register(server);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		System.setProperty("shortsmaker.hosts", base);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return CaptionSupport.getAppPrefs(context());
	}

	/** Clears the process-wide state a previous test may have left. */
	static void reset() {
		FeatureFlags f = FeatureFlags.INSTANCE;
		// Screens of earlier tests are never stopped: they must not answer this test's job changes.
		f.listeners.clear();
		app.ui.AppLog.listeners.clear();
		app.ui.AppLog.clearEntries();
		f.project = null;
		f.state = 1;
		f.errorText = "";
		ProcessingService.pendingJob = null;
		AtomicHelper.legalNotice = null;
		for (int i = 1; i < MainActivity.countUnlocked.length; i++) MainActivity.countUnlocked[i] = false;
	}

	/** A user who finished onboarding, accepted the notice and lets the app run in the background. */
	static void onboarded() {
		String id = Long.toHexString(new Random().nextLong()) + Long.toHexString(new Random().nextLong());
		CaptionSupport.saveKeys(context(), "AIzaSy" + (id + id + id).substring(0, 33), "gsk_" + (id + id + id + id).substring(0, 52));
		prefs().edit().putBoolean("is_onboarding_done", true).putBoolean("legal_notice_accepted_v1", true)
				.putLong("last_ytdlp_update", System.currentTimeMillis()).commit();
		shadowOf(context().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context().getPackageName(), true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
	}

	static MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(300);
		return a;
	}

	/** Lets d of the device's time pass on the main thread. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits up to seconds for background work to make done true, running the main thread meanwhile. */
	static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(20);
			idle(50);
		}
	}

	/** Runs a service the app started with startForegroundService, as Android would. */
	static void runStartedService() {
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(ProcessingService.class, svc).create().startCommand(0, 1);
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Taps a button of the dialog on top; its listener runs from the main thread's queue. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle(100);
	}

	static String dialogTitle() {
		AlertDialog d = dialog();
		if (d == null) return null;
		TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
		return t == null ? null : t.getText().toString();
	}

	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
