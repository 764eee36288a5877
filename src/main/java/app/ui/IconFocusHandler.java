package app.ui;

import android.view.View;

/** Shows or hides the clear icon whenever the field or the icon gains or loses focus. */
public class IconFocusHandler implements View.OnFocusChangeListener {
	public final Object target;
	public final int kind;

	public IconFocusHandler(Object target, int kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		ClearTextEndIconDelegate delegate = (ClearTextEndIconDelegate) target;
		delegate.animateVisibility(delegate.shouldShowClearIcon());
	}
}
