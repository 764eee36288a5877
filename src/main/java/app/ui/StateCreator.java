/*
 * Rebuilds SavedState objects from a parcel when the platform restores state, with or without a
 * class loader.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator of {@link SavedState}; the int argument is not used.
 */
public final class StateCreator implements Parcelable.ClassLoaderCreator<SavedState> {
	public StateCreator(final int kind) {
	}

	@Override
	public SavedState createFromParcel(final Parcel parcel, final ClassLoader loader) {
		return new SavedState(parcel, loader);
	}

	@Override
	public SavedState createFromParcel(final Parcel parcel) {
		// No loader is passed here, so SavedState receives null.
		return new SavedState(parcel, null);
	}

	@Override
	public SavedState[] newArray(final int size) {
		// The platform fills the slots, which start as null.
		return new SavedState[size];
	}
}
