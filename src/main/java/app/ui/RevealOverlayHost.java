/*
 * Accepts the drawable that is set as the view's circular reveal overlay.
 */
package app.ui;

import android.graphics.drawable.Drawable;

public interface RevealOverlayHost {
	void setCircularRevealOverlayDrawable(Drawable drawable);
}
