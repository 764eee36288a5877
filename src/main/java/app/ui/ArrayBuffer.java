package app.ui;

/**
 * An array-backed map: slot i holds keys[i] and values[i]; a negative presence[i] marks an empty
 * slot. modCount counts structural changes.
 */
public abstract class ArrayBuffer {
	public int modCount;
	public int length;
	public Object[] keys;
	public Object[] values;
	public int[] presence;

	/** Throws when the map is read-only. */
	public abstract void ensureMutable();

	public abstract void removeAt(int index);
}
