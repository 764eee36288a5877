package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet whose settings are fields: cancelable and canceledOnTouchOutside take effect on
 * show(), and sheetCallback is added to the behavior when it is set up.
 */
public final class SheetDialog extends BottomSheetDialog {
	public boolean cancelable = true;
	public boolean canceledOnTouchOutside = true;
	public boolean edgeToEdgeEnabled;
	public BottomSheetBehavior.BottomSheetCallback sheetCallback;
	public BottomSheetBehavior<FrameLayout> behavior;

	public SheetDialog(Context context, int theme) {
		super(context, theme);
	}

	public void ensureContainerAndBehavior() {
		if (behavior != null) return;
		behavior = getBehavior();
		if (sheetCallback != null) behavior.addBottomSheetCallback(sheetCallback);
	}

	@Override
	public void show() {
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		ensureContainerAndBehavior();
		super.show();
	}
}
