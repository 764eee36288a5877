/*
 * A LinearLayout built in the context of a TextInputLayout, keeping that layout, its end icon view
 * and a suffix text.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

public class EndIconLayout extends LinearLayout {
	public final TextInputLayout textInputLayout;
	public final View endIconView;
	public CharSequence suffixText;

	public EndIconLayout(TextInputLayout textInputLayout, View endIconView) {
		super(textInputLayout.getContext());
		this.textInputLayout = textInputLayout;
		this.endIconView = endIconView;
	}

	/**
	 * Asks the TextInputLayout rather than checking endIconView's own visibility.
	 */
	public boolean isEndIconVisible() {
		return textInputLayout.isEndIconVisible();
	}
}
