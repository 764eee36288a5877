package app.ui;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ElevationCompat {
	private ElevationCompat() {
	}

	/** The view's base elevation in pixels (0 before API 21). */
	public static float getElevation(View view) {
		return ViewCompat.getElevation(view);
	}
}
