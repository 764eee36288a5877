package app.ui;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public final class ColorHelper {
	/** Scales the color's own alpha by alpha/255. */
	public static int applyAlpha(int color, int alpha) {
		return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
	}

	/** The color with its alpha replaced by alpha (0 to 255). */
	public static int withAlpha(int color, int alpha) {
		return ColorUtils.setAlphaComponent(color, alpha);
	}
}
