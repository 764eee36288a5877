package app.ui;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

public abstract class HeaderUtils {
	public abstract void setEnabledFlag(boolean enabled);

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isEmojiEnabled();

	public abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);

	public abstract InputFilter[] wrapInputFilters(InputFilter[] inputFilters);

	/**
	 * Same as {@link #wrapInputFilters}.
	 */
	public final InputFilter[] applyFilters(final InputFilter[] inputFilters) {
		return wrapInputFilters(inputFilters);
	}
}
