package app.ui;

/** A cursor at position over size elements. */
public abstract class IndexedCursor {
	public final int position;
	public final int size;

	public IndexedCursor(int position, int size) {
		this.position = position;
		this.size = size;
	}

	public abstract Object elementAt(int index);
}
