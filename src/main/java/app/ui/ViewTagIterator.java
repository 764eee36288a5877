/*
 * Base for helpers that walk an array-backed buffer or keep typed values as view tags. Each
 * untyped field takes a role set by the method using it. collection is cast to an ArrayBuffer, a
 * ByteBuffer or a Class. index serves as a slot position or a tag key. lastReturned serves as an
 * element index, a byte base or a minimum SDK level.
 */
package app.ui;

import android.os.Build;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public abstract class ViewTagIterator {
    public Object collection;
    public int expectedModCount;
    public int index;
    public int lastReturned;

    public ViewTagIterator() {
        // Builds the shared ObjectPool once, with capacity 23, on the first construction.
        if (ObjectPool.instance == null) {
            ObjectPool.instance = new ObjectPool(23);
        }
    }

    public int readShortAt(int offset) {
        // Offsets at or beyond expectedModCount read as 0; for example, with a limit of 4, offset
        // 4 returns 0 without touching the buffer.
        if (offset < this.expectedModCount) {
            return (((ByteBuffer) this.collection).getShort(this.lastReturned + offset));
        }

        return 0;
    }

    public abstract Object readValue(View view);

    public void checkModCount() {
        // Fails fast when the buffer's modCount has moved since this iterator last synchronised.
        if (((ArrayBuffer) this.collection).modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public void skipEmptySlots() {
        while (true) {
            int position = this.index;
            ArrayBuffer arrayBuffer = (ArrayBuffer) this.collection;
            // Stops at the end of the buffer or the first non-negative presence entry; for
            // example, presence [-1, -1, 5] from index 0 leaves index at 2.
            if (position >= arrayBuffer.length || arrayBuffer.presence[position] >= 0) {
                return;
            }
            position++;
            this.index = position;
        }
    }

    public void setTagAndDelegate(View view, Object value) {
        // On an SDK level at or above lastReturned, the subclass's writeValue handles the write
        // and the tag path is skipped.
        if (Build.VERSION.SDK_INT >= this.lastReturned) {
            writeValue(view, value);
            return;
        }
        Object current = null;
        if (Build.VERSION.SDK_INT >= this.lastReturned) {
            current = readValue(view);
        } else {
            Object tag = view.getTag(this.index);
            // A tag is taken as the current value only when it is an instance of the Class held in
            // collection.
            if (((Class) this.collection).isInstance(tag)) {
                current = tag;
            }
        }
        // Writes and notifies only when valuesDiffer reports a change, so repeated equal values
        // cause no accessibility event.
        if (valuesDiffer(current, value)) {
            View.AccessibilityDelegate frameworkDelegate = ViewUtils.getAccessibilityDelegate(view);
            DelegateWrapper delegateWrapper = frameworkDelegate == null ? null : frameworkDelegate instanceof DelegateBridge ? ((DelegateBridge) frameworkDelegate).wrapper : new DelegateWrapper(frameworkDelegate);
            if (delegateWrapper == null) {
                // Installs a fresh wrapper when the view has no delegate yet, so a delegate is
                // always set before the tag.
                delegateWrapper = new DelegateWrapper();
            }
            ViewUtils.setAccessibilityDelegate(view, delegateWrapper);
            view.setTag(this.index, value);
            ViewUtils.notifyAccessibilityChange(view, this.expectedModCount);
        }
    }

    public abstract void writeValue(View view, Object value);

    public boolean hasNext() {
        return index < ((ArrayBuffer) collection).length;
    }

    public void remove() {
        ArrayBuffer arrayBuffer = (ArrayBuffer) this.collection;
        checkModCount();
        if (this.lastReturned == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        arrayBuffer.ensureMutable();
        arrayBuffer.removeAt(this.lastReturned);
        // Resetting to -1 makes a second remove() without an intervening next() throw; resyncing
        // modCount keeps later checks from failing on this iterator's own removal.
        this.lastReturned = -1;
        this.expectedModCount = arrayBuffer.modCount;
    }

    public abstract boolean valuesDiffer(Object info1, Object info2);

    public ViewTagIterator(int ignored) {}
}
