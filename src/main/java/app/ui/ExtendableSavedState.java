/*
 * Saved view state that carries, besides the parent state, a map from string keys to Bundles.
 * writeToParcel stores the count, then all keys, then all Bundles in matching index order. The
 * Parcel constructor reads them back in that same order and pairs them again by index.
 */
package app.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ExtendableSavedState extends AbstractSavedState {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR;
    public final SmallArrayMap states;

    static {
        CREATOR = new SavedStateCreator(6);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SmallArrayMap();
    }

    public ExtendableSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        // Reading must mirror writeToParcel exactly: the count, then the key array, then the
        // Bundle array.
        int size = parcel.readInt();
        String[] keys = new String[size];
        parcel.readStringArray(keys);
        Bundle[] bundles = new Bundle[size];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        // Sized up front for the stored count.
        this.states = new SmallArrayMap(size);
        for(int index = 0; index < size; ++index) {
            this.states.put(keys[index], bundles[index]);
        }
    }

    @Override
    public final String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        SmallArrayMap map = this.states;
        int size = map.size;
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for(int index = 0; index < size; ++index) {
            // Keys and bundles share an index, so entry i is rebuilt as keys[i] mapped to
            // bundles[i]. The casts require String keys and Bundle values.
            keys[index] = (String)map.keyAt(index);
            bundles[index] = (Bundle)map.valueAt(index);
        }
        parcel.writeStringArray(keys);
        parcel.writeTypedArray(bundles, 0);
    }
}
