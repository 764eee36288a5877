package app.ui;

/**
 * A node with an id in a chain of segments.
 */
public abstract class ListSegment extends LinkedNode {
	public final long id;

	public ListSegment(long id, ListSegment prev) {
		super(prev);
		this.id = id;
	}

	/** Unlinks this segment from its live neighbours. */
	public final void remove() {
		unlink();
	}
}
