/*
 * Keeps TableEntry objects in a SparseArray by int key and creates each one on first request;
 * count and keys are plain public fields.
 */
package app.ui;

import android.util.SparseArray;

import java.util.Set;

public final class EntryTable {
    public int count;
    public SparseArray slots;
    public Set keys;

    public final TableEntry getOrCreate(int key) {
        // slots must be assigned before this call. A second call with the same key returns the
        // same entry.
        TableEntry entry = (TableEntry)this.slots.get(key);
        if(entry == null) {
            entry = new TableEntry();
            this.slots.put(key, entry);
        }
        return entry;
    }
}
