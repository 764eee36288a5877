package app.ui;

import androidx.appcompat.app.AppCompatDelegate;

/** Set-up that must happen before an activity's super.onCreate; it runs once per process. */
public final class AppBootstrap {
	private static boolean done;

	private AppBootstrap() {
	}

	public static synchronized void run() {
		if (done) return;
		done = true;
		// The app has only a dark theme.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}
}
