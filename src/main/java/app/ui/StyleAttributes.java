/*
 * Holds an owner, an initially empty SparseArray of entries and two resource ids read from a
 * styled TypedArray at construction.
 */
package app.ui;

import android.content.res.TypedArray;
import android.util.SparseArray;

public final class StyleAttributes {
    public final StyleOwner owner;
    public final int firstResourceId;
    public final int secondResourceId;
    public final SparseArray entries;

    public StyleAttributes(StyleOwner owner, TypedArrayWrapper wrapper) {
        this.entries = new SparseArray();
        this.owner = owner;
        TypedArray typedArray = wrapper.typedArray;
        // getResourceId returns 0 when the attribute at that index is not set.
        this.firstResourceId = typedArray.getResourceId(28, 0);
        this.secondResourceId = typedArray.getResourceId(52, 0);
    }
}
