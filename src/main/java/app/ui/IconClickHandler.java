/*
 * On a click, empties the field held by an EndIconBehavior's layout, then refreshes that layout's
 * end icon drawable state.
 */
package app.ui;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/** Clears the field's text. */
public class IconClickHandler implements View.OnClickListener {
	public final Object target;
	public final int kind;

	public IconClickHandler(Object target, int kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onClick(View view) {
		// target must be an EndIconBehavior, or the cast throws; kind is never read.
		EndIconBehavior behavior = (EndIconBehavior) target;
		EditText editText = behavior.textInputLayout.getEditText();
		Editable text = editText == null ? null : editText.getText();
		// With no EditText or no Editable, nothing is cleared, but the icon state is still
		// refreshed.
		if (text != null) {
			text.clear();
		}
		behavior.textInputLayout.refreshEndIconDrawableState();
	}
}
