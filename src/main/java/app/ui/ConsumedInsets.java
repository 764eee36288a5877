/*
 * Insets backed by platform WindowInsets. Per-type insets are found by converting the compat type
 * mask to the platform type, and removeInsets does nothing.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;

public final class ConsumedInsets extends InsetsImplBase {
	public static final InsetsCompat CONSUMED_INSETS;

	public ConsumedInsets(final InsetsCompat insetsCompat, final WindowInsets windowInsets) {
		super(insetsCompat, windowInsets);
	}

	@Override
	public InsetValues getInsetsFor(final int typeMask) {
		return InsetValues.fromPlatform(this.platformInsets.getInsets(InsetTypes.toPlatformType(typeMask)));
	}

	@Override
	public final void removeInsets(final View view) {
	}

	static {
		// A shared instance that wraps the platform's WindowInsets.CONSUMED, with no compat insets
		// attached.
		CONSUMED_INSETS = InsetsCompat.wrap(null, WindowInsets.CONSUMED);
	}
}
