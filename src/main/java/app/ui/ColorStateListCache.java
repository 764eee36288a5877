package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The launch gate of the screens and the runtime permission helpers. */
public final class ColorStateListCache {
	private ColorStateListCache() {
	}

	/**
	 * Whether the screen may open. The app sets no launch condition of its own, so it always may;
	 * a screen that is refused finishes itself.
	 */
	public static boolean isLaunchAllowed(Activity activity) {
		return true;
	}

	public static int checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
