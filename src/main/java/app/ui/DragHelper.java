package app.ui;

import androidx.customview.widget.ViewDragHelper;

/** The drag helper that slides a sheet view, stepped one animation frame at a time. */
public final class DragHelper {
	public final ViewDragHelper helper;

	public DragHelper(ViewDragHelper helper) {
		this.helper = helper;
	}

	/** Moves the settling view one step; true while it has not yet reached its target. */
	public boolean continueSettling() {
		return this.helper.continueSettling(true);
	}
}
