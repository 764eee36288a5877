package app.ui;

import android.view.View;

/** The framework delegate installed for a DelegateWrapper. */
public final class DelegateBridge extends View.AccessibilityDelegate {
	public final DelegateWrapper wrapper;

	public DelegateBridge(DelegateWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
