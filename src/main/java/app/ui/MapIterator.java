/*
 * Iterates over the occupied slots of an ArrayBuffer and yields entries, keys or values for kind
 * 0, 1 or any other value. It records the buffer's modCount at construction and checks it on every
 * next(). skipEmptySlots keeps index on the next occupied slot between calls.
 */
package app.ui;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIterator extends MapIteratorBase implements Iterator, KotlinMarker {

    public final int kind;

    public MapIterator(ArrayBuffer map, int kind) {
        super(0);
        this.kind = kind;
        this.collection = map;
        // -1 marks that nothing has been returned yet; the first skipEmptySlots call moves index
        // to the first occupied slot.
        this.lastReturned = -1;
        this.expectedModCount = map.modCount;
        skipEmptySlots();
    }

    @Override // java.util.Iterator
    public final Object next() {
        switch (this.kind) {
            case 0:
                // Each branch checks for modification, bounds-checks index against length, records
                // lastReturned, and then moves past empty slots ready for the next call.
                checkModCount();
                int entryIndex = this.index;
                ArrayBuffer entryMap = (ArrayBuffer) this.collection;
                if (entryIndex >= entryMap.length) {
                    throw new NoSuchElementException();
                }
                this.index = entryIndex + 1;
                this.lastReturned = entryIndex;
                // The entry is built from the buffer and the slot index.
                MapEntryRef entry = new MapEntryRef(entryMap, entryIndex);
                skipEmptySlots();
                return entry;
            case 1:
                checkModCount();
                int keyIndex = this.index;
                ArrayBuffer keyMap = (ArrayBuffer) this.collection;
                if (keyIndex >= keyMap.length) {
                    throw new NoSuchElementException();
                }
                this.index = keyIndex + 1;
                this.lastReturned = keyIndex;
                Object[] keys = keyMap.keys;
                Object key = keys[this.lastReturned];
                skipEmptySlots();
                return key;
            default:
                checkModCount();
                int valueIndex = this.index;
                ArrayBuffer valueMap = (ArrayBuffer) this.collection;
                if (valueIndex >= valueMap.length) {
                    throw new NoSuchElementException();
                }
                this.index = valueIndex + 1;
                this.lastReturned = valueIndex;
                Object[] values = valueMap.values;
                Object value = values[this.lastReturned];
                skipEmptySlots();
                return value;
        }
    }
}
