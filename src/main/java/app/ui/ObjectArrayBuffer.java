/*
 * IndexedCursor backed by an object array; EMPTY is a shared instance of size zero.
 */
package app.ui;

public final class ObjectArrayBuffer extends IndexedCursor {
    public static final ObjectArrayBuffer EMPTY;
    public final Object[] elements;

    static {
        EMPTY = new ObjectArrayBuffer(0, 0, new Object[0]);
    }

    public ObjectArrayBuffer(int position, int size, Object[] elements) {
        super(position, size);
        this.elements = elements;
    }

    @Override
    public final Object elementAt(int index) {
        // The index is applied to the array as given, so an index past its length throws.
        return this.elements[index];
    }
}
