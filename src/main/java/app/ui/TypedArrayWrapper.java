/*
 * Pairs a context with styled attributes read through it, so color references resolve through the
 * context. Call recycle once reading is done, because the array goes back to the platform.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

public class TypedArrayWrapper {
	public final Context context;
	public final TypedArray typedArray;
	/** Whether what these attributes style is shown. */
	public boolean visible;

	public TypedArrayWrapper(Context context, TypedArray typedArray) {
		this.context = context;
		this.typedArray = typedArray;
	}

	public static TypedArrayWrapper obtain(Context context, AttributeSet set, int[] attrs) {
		return new TypedArrayWrapper(context, context.obtainStyledAttributes(set, attrs));
	}

	/** A color resource is loaded through the context; anything else is read from the array. */
	public ColorStateList getColorStateList(int index) {
		if (this.typedArray.hasValue(index)) {
			int resId = this.typedArray.getResourceId(index, 0);
			// An id of 0 means the value is not a resource reference, such as a literal color, so
			// the array reads it directly below.
			if (resId != 0) {
				ColorStateList colors = ContextCompat.getColorStateList(this.context, resId);
				// A resource that yields no colors also falls through to the array's own read.
				if (colors != null) {
					return colors;
				}
			}
		}
		return this.typedArray.getColorStateList(index);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * After this call the wrapper's array must not be read again.
	 */
	public void recycle() {
		this.typedArray.recycle();
	}
}
