package app.ui;

import android.widget.AutoCompleteTextView;

/** Follows a dropdown field's popup (DispatchRunnable 7): the field is marked activated while its list shows. */
public final class DropdownHelper {
	public final AutoCompleteTextView dropdownView;
	public boolean wasPopupShowing;

	public DropdownHelper(AutoCompleteTextView dropdownView) {
		this.dropdownView = dropdownView;
	}

	public void applyPopupState(boolean showing) {
		dropdownView.setActivated(showing);
	}
}
