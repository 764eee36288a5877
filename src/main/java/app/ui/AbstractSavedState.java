/*
 * A base for saved view state that hands its parent's state, or a parcel and class loader,
 * straight to AndroidX AbsSavedState.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public abstract class AbstractSavedState extends AbsSavedState {
	public AbstractSavedState(final Parcelable superState) {
		super(superState);
	}

	public AbstractSavedState(final Parcel parcel, final ClassLoader loader) {
		super(parcel, loader);
	}
}
