/*
 * Wraps platform Insets, built only through the static fromPlatform factory.
 */
package app.ui;

import android.graphics.Insets;

/**
 * Holds platform Insets.
 */
public final class InsetValues {
	public final Insets insets;

	private InsetValues(final Insets insets) {
		this.insets = insets;
	}

	public static InsetValues fromPlatform(final Insets insets) {
		return new InsetValues(insets);
	}
}
