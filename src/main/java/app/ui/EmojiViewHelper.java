/*
 * Applies androidx emoji handling to a TextView under an enabled flag. While the flag is set,
 * transformation methods and input filters are passed through EmojiTextViewHelper; once it is
 * cleared, both come back unchanged.
 */
package app.ui;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

/**
 * Keeps the emoji flag; wrapping is done by androidx's EmojiTextViewHelper while the flag is set.
 */
public final class EmojiViewHelper {
	public final EmojiTextViewHelper viewHelper;
	public boolean enabled = true;

	public EmojiViewHelper(final TextView textView) {
		this.viewHelper = new EmojiTextViewHelper(textView, false);
	}

	/**
	 * Changes only the local flag and leaves the androidx helper's own enabled state as it was,
	 * unlike setEnabled.
	 */
	public void setEnabledFlag(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		this.viewHelper.setEnabled(enabled);
	}

	public TransformationMethod wrapTransformationMethod(final TransformationMethod transformationMethod) {
		// Checked on each call, so the flag's current value decides each wrap.
		return this.enabled ? this.viewHelper.wrapTransformationMethod(transformationMethod) : transformationMethod;
	}

	public InputFilter[] wrapInputFilters(final InputFilter[] inputFilters) {
		return this.enabled ? this.viewHelper.getFilters(inputFilters) : inputFilters;
	}
}
