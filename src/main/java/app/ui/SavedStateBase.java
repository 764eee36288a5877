/*
 * The base for views' saved states, handing the parent state, or a parcel with its class loader,
 * to AbsSavedState.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public abstract class SavedStateBase extends AbsSavedState {
	public SavedStateBase(final Parcelable superState) {
		super(superState);
	}

	public SavedStateBase(final Parcel parcel, final ClassLoader loader) {
		super(parcel, loader);
	}
}
