/*
 * Rebuilds ExtendableSavedState from a parcel for the Parcelable machinery. The one-argument form
 * passes a null class loader, and newArray returns an array of the requested size with every slot
 * empty.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator of {@link ExtendableSavedState}; the int argument is not used.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<ExtendableSavedState> {
	public SavedStateCreator(final int kind) {
	}

	@Override
	public ExtendableSavedState createFromParcel(final Parcel parcel, final ClassLoader loader) {
		return new ExtendableSavedState(parcel, loader);
	}

	@Override
	public ExtendableSavedState createFromParcel(final Parcel parcel) {
		return new ExtendableSavedState(parcel, null);
	}

	@Override
	public ExtendableSavedState[] newArray(final int size) {
		return new ExtendableSavedState[size];
	}
}
