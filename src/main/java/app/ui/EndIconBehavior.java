/*
 * The base for the behaviours of a text field's end icon. The constructor copies the text input
 * layout and icon view from the EndIconLayout. Subclasses supply the icon's drawable and
 * description, its click and focus listeners, and the hooks for setup, teardown, text changes, an
 * attached edit text and suffix visibility.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public abstract class EndIconBehavior {
	public final EndIconLayout endLayout;
	public final TextInputLayout textInputLayout;
	public final View endIconView;

	/**
	 * Both views are read once here, so they keep the values endLayout held at construction.
	 */
	public EndIconBehavior(EndIconLayout endLayout) {
		this.endLayout = endLayout;
		this.textInputLayout = endLayout.textInputLayout;
		this.endIconView = endLayout.endIconView;
	}

	public abstract void afterEditTextChanged();

	public abstract int getIconContentDescriptionResId();

	public abstract int getIconDrawableResId();

	public abstract View.OnFocusChangeListener getOnEditTextFocusChangeListener();

	public abstract View.OnClickListener getOnIconClickListener();

	public abstract View.OnFocusChangeListener getOnIconViewFocusChangeListener();

	public abstract void onEditTextAttached(EditText editText);

	public abstract void onSuffixVisibilityChanged(boolean visible);

	public abstract void setUp();

	public abstract void tearDown();
}
