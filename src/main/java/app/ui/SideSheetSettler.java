package app.ui;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Keeps a side sheet settling towards stateToSettle: each pass (DispatchRunnable kind 18) runs on
 * the next animation frame, at most one pass pending at a time.
 */
public final class SideSheetSettler {
	public final SideSheetBehavior<?> behavior;
	public final View sheet;
	public final DragHelper dragHelper;
	public boolean pending;
	public int stateToSettle;

	public SideSheetSettler(SideSheetBehavior<?> behavior, View sheet, DragHelper dragHelper) {
		this.behavior = behavior;
		this.sheet = sheet;
		this.dragHelper = dragHelper;
	}

	/** Settles towards state, posting the next pass unless one is already pending. */
	public void settle(int state) {
		this.stateToSettle = state;
		if (!this.pending) {
			this.sheet.postOnAnimation(new DispatchRunnable(this, 18));
			this.pending = true;
		}
	}
}
