package app.ui;

import android.view.View;

/** Wraps a view's framework accessibility delegate; original is null when there was none. */
public class DelegateWrapper {
	public final View.AccessibilityDelegate original;

	public DelegateWrapper() {
		this(null);
	}

	public DelegateWrapper(View.AccessibilityDelegate original) {
		this.original = original;
	}
}
