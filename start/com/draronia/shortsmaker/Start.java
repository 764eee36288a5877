package com.draronia.shortsmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executors;
import app.ui.FeatureFlags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import standin.AiService;
import standin.Media;
import standin.YoutubeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as a device would. It starts the stand-in
 * services of stubs/standin on 127.0.0.1:18123 (the port SHORTSMAKER_HOSTS names in the pom), points
 * the app's hosts and its native library folder (stubs/engine) at them, lets Robolectric create the
 * Application, launches the LAUNCHER activity and then performs the steps of the script named by
 * -Dstart.script (one step a line):
 *   type ID TEXT | tap ID | nav MENU_ITEM_ID | back | wait ID [SECONDS] | waitjob [SECONDS]
 *   sleep SECONDS | shot NAME | dialog positive|negative|neutral (a button of the dialog on top)
 *   allow (the system's permission prompt: grants what the activity asked for)
 * Screenshots (PNG) and the app log go to -Dstart.out (default target/start). Videos for the
 * YouTube stand-in are served from -Dstart.media (default target/start/media); a sample video with
 * speech, id "sampleVideo", is made there when the folder has none.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.App.class, qualifiers = "w400dp-h820dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final int PORT = 18123;

	/** The application as the package installer leaves it: native libraries in stubs/engine. */
	public static class App extends KliporaApp {
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
		}
	}

	static {
		try {
			File media = new File(System.getProperty("start.media", "target/start/media"));
			media.mkdirs();
			File[] have = media.listFiles((d, n) -> n.endsWith(".mp4"));
			if (have == null || have.length == 0) {
				Media.make(media, "sampleVideo", "Why most people never save money", 24, "en",
						"Why do most people fail at saving money? Because they never track what they spend. "
						+ "Here is the one habit that changes everything. Write down every purchase for thirty days.");
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
			server.setExecutor(Executors.newCachedThreadPool());
			YoutubeService.register(server, media);
			AiService.register(server);
			server.start();
			System.setProperty("shortsmaker.hosts", "http://127.0.0.1:" + PORT);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private File out;
	private PrintStream log;

	@Test
	public void run() throws Exception {
		out = new File(System.getProperty("start.out", "target/start"));
		out.mkdirs();
		log = new PrintStream(new FileOutputStream(new File(out, "start.log")), true);
		launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		idle(Duration.ofSeconds(1));
		String script = System.getProperty("start.script");
		List<String> steps = script == null ? List.of("sleep 2", "shot start") : Files.readAllLines(new File(script).toPath());
		for (String line : steps) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			log.println("> " + line);
			String[] w = line.split("\\s+", 3);
			switch (w[0]) {
				case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
				case "tap": view(w[1]).performClick(); break;
				case "nav": ((BottomNavigationView) current().findViewById(R.id.bottomNav)).setSelectedItemId(id(w[1])); break;
				case "back": current().onBackPressed(); break;
				case "wait": waitFor(() -> find(w[1]) != null && find(w[1]).isShown(), w); break;
				case "waitjob": waitFor(() -> !FeatureFlags.INSTANCE.isRunning(), w); break;
				case "sleep": idle(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000))); break;
				case "shot": shot(w[1]); break;
				case "dialog": dialogButton(w[1]); break;
				case "allow": allow(); break;
				default: throw new IllegalArgumentException("unknown step: " + line);
			}
			idle(Duration.ofMillis(300));
			String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
			if (toast != null && !toast.equals(lastToast)) {
				log.println("  toast: " + toast);
			}
			lastToast = toast;
		}
		Files.writeString(new File(out, "app.log").toPath(), app.ui.AppLog.getLogText());
	}

	private String lastToast;

	private void allow() {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(current()).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
		int[] granted = new int[req.requestedPermissions.length];
		current().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
	}

	private void launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		log.println("started " + cls.getSimpleName());
	}

	/** Lets time pass on the main looper as on a device, following started and finished activities. */
	private void idle(Duration d) throws Exception {
		long end = System.currentTimeMillis() + d.toMillis();
		do {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && !stack.isEmpty()) {
				next = shadowOf(current()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				launch(next);
			}
			Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (svc != null) {
				startService(svc);
			}
			while (!stack.isEmpty() && current().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().start().resume();
				}
			}
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
	private int startId;

	/** Creates the service on its first start and hands it each start command, as Android does. */
	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		org.robolectric.android.controller.ServiceController<? extends android.app.Service> sc = services.get(name);
		if (sc != null && shadowOf(sc.get()).isStoppedBySelf()) {
			sc.destroy();
			sc = null;
		}
		if (sc == null) {
			sc = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
			services.put(name, sc);
		}
		sc.withIntent(intent).startCommand(0, ++startId);
		log.println("service " + intent.getComponent().getShortClassName() + (intent.getAction() != null ? " " + intent.getAction() : ""));
	}

	private void waitFor(java.util.function.BooleanSupplier done, String[] w) throws Exception {
		long limit = System.currentTimeMillis() + (w.length > 2 ? Long.parseLong(w[2]) : w.length > 1 && w[0].equals("waitjob") ? Long.parseLong(w[1]) : 60) * 1000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < limit) {
			idle(Duration.ofMillis(250));
		}
		log.println(done.getAsBoolean() ? "  done" : "  timed out");
	}

	private Activity current() {
		return stack.peek().get();
	}

	private int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	private View find(String name) {
		return current().findViewById(id(name));
	}

	private View view(String name) {
		View v = find(name);
		if (v == null) {
			throw new IllegalStateException("no view " + name + " in " + current().getClass().getSimpleName());
		}
		return v;
	}

	private void dialogButton(String which) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		int b = which.equals("positive") ? android.content.DialogInterface.BUTTON_POSITIVE
				: which.equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE : android.content.DialogInterface.BUTTON_NEUTRAL;
		if (d instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) d).getButton(b).performClick();
		} else {
			((android.app.AlertDialog) d).getButton(b).performClick();
		}
	}

	private void shot(String name) throws Exception {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream o = new FileOutputStream(new File(out, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		log.println("  shot " + name + ".png (" + current().getClass().getSimpleName() + ")");
	}
}
