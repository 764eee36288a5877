package app.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import java.util.WeakHashMap;

public class ViewUtils {
	public static final WeakHashMap weakViewMap = new WeakHashMap();

	/** The view's framework accessibility delegate; before API 29 it cannot be read and is null. */
	public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? view.getAccessibilityDelegate() : null;
	}

	public static void setAccessibilityDelegate(View view, DelegateWrapper wrapper) {
		view.setAccessibilityDelegate(new DelegateBridge(wrapper));
	}

	/** Tells the parent that the view's accessibility state changed in the given ways. */
	public static void notifyAccessibilityChange(View view, int changeTypes) {
		ViewParent parent = view.getParent();
		if (parent != null) {
			parent.notifySubtreeAccessibilityStateChanged(view, view, changeTypes);
		}
	}
}
