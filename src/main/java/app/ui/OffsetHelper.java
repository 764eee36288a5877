/*
 * Pins a view to its recorded layout position shifted down by offsetTop.
 */
package app.ui;

import android.view.View;

public class OffsetHelper {
	public final View view;
	public int layoutTop;
	public int layoutLeft;
	public int offsetTop;

	public OffsetHelper(View view) {
		this.view = view;
	}

	/** Moves the view to its layout position plus offsetTop. */
	public final void applyOffsets() {
		// Moves by the gap from the current top: layoutTop 100, top 130, offsetTop 20 moves by
		// -10, landing at 120.
		view.offsetTopAndBottom(offsetTop - (view.getTop() - layoutTop));
		view.offsetLeftAndRight(layoutLeft - view.getLeft());
	}

	public final void setTopOffset(int offset) {
		if (offsetTop != offset) {
			offsetTop = offset;
			applyOffsets();
		}
	}
}
