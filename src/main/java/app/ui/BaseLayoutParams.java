/*
 * Margin layout params whose constructors forward to MarginLayoutParams: copying other params,
 * giving a size, or reading XML attributes.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BaseLayoutParams extends ViewGroup.MarginLayoutParams {
	/**
	 * Copying plain LayoutParams keeps only the width and height; all margins start at zero.
	 */
	public BaseLayoutParams(final ViewGroup.LayoutParams source) {
		super(source);
	}

	public BaseLayoutParams(final ViewGroup.MarginLayoutParams source) {
		super(source);
	}

	public BaseLayoutParams(final int width, final int height) {
		super(width, height);
	}

	public BaseLayoutParams(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
