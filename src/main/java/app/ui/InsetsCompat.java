package app.ui;

import android.view.View;
import android.view.WindowInsets;

/**
 * Holds platform WindowInsets; the view argument of wrap is not used.
 */
public final class InsetsCompat {
	public final WindowInsets insets;

	private InsetsCompat(final WindowInsets insets) {
		this.insets = insets;
	}

	public static InsetsCompat wrap(final View view, final WindowInsets insets) {
		return new InsetsCompat(insets);
	}
}
