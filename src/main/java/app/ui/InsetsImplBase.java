package app.ui;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets behaviour over platform WindowInsets; the InsetsCompat argument is not used.
 */
public abstract class InsetsImplBase {
	public final WindowInsets platformInsets;

	public InsetsImplBase(final InsetsCompat host, final WindowInsets platformInsets) {
		this.platformInsets = platformInsets;
	}

	public abstract InsetValues getInsetsFor(int typeMask);

	public abstract void removeInsets(View view);
}
