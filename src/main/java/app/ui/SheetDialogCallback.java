/*
 * Registered through a SheetDialog's sheetCallback field, it watches the sheet's state and cancels
 * the dialog, which also runs its cancel listener.
 */
package app.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Kind 0: closes the sheet's dialog once the sheet is swiped away. */
public final class SheetDialogCallback extends BottomSheetBehavior.BottomSheetCallback {
	public final SheetDialog dialog;
	public final int kind;

	public SheetDialogCallback(SheetDialog dialog, int kind) {
		this.dialog = dialog;
		this.kind = kind;
	}

	@Override
	public void onStateChanged(View sheet, int newState) {
		// Only the hidden state acts; dragging or settling elsewhere leaves the dialog open.
		if (newState == BottomSheetBehavior.STATE_HIDDEN) dialog.cancel();
	}

	/**
	 * Slide offsets are ignored.
	 */
	@Override
	public void onSlide(View sheet, float slideOffset) {
	}
}
