/*
 * Parcelable saved state that adds an expanded flag, written after the base state as the int 1 or
 * 0.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends SavedStateBase {
	public static final Parcelable.Creator<SavedState> CREATOR;
	public boolean isExpanded;

	public SavedState(final Parcel parcel, final ClassLoader classLoader) {
		super(parcel, classLoader);
		// This must run after the base fields are read, in the order writeToParcel writes them.
		// Any value other than 1 reads as not expanded.
		this.isExpanded = (parcel.readInt() == 1);
	}

	@Override
	public final void writeToParcel(final Parcel parcel, final int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(this.isExpanded ? 1 : 0);
	}

	static {
		CREATOR = new StateCreator(3);
	}

	public SavedState(final Parcelable parcelable) {
		super(parcelable);
	}
}
