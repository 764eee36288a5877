package app.ui;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Window styling shared by the screens: dark status and navigation bars with light icons. */
public final class DrawableCache {
	/** The app's background colour. */
	public static final int BAR_COLOR = 0xFF0F0F17;

	private DrawableCache() {
	}

	public static void applyWindowStyle(Activity activity) {
		Window window = activity.getWindow();
		window.setStatusBarColor(BAR_COLOR);
		window.setNavigationBarColor(BAR_COLOR);
		WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
		bars.setAppearanceLightStatusBars(false);
		bars.setAppearanceLightNavigationBars(false);
	}
}
