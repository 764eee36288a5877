/*
 * A node of a lock-free doubly linked list. Its next and prev links are volatile fields that are
 * changed only through atomic field updaters. getNext reads the closed marker as the end of the
 * list. unlink splices the node out by pointing its nearest live neighbours at each other. It uses
 * a compare-and-set on the successor's prev link and starts over when a neighbour is removed
 * during the splice.
 */
package app.ui;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class LinkedNode {
	public static final AtomicReferenceFieldUpdater NEXT_UPDATER;
	public static final AtomicReferenceFieldUpdater PREV_UPDATER;
	private volatile Object _next$volatile;
	private volatile Object _prev$volatile;

	public LinkedNode(final ListSegment segment) {
		// A new node's prev link starts at the segment passed in.
		this._prev$volatile = segment;
	}

	public final void clearPrev() {
		LinkedNode.PREV_UPDATER.set(this, null);
	}

	public final LinkedNode getNext() {
		Object value = NEXT_UPDATER.get(this);
		// A next link holding CaptionStyles.CLOSED_MARKER reads as null.
		if (value == CaptionStyles.Companion.getCLOSED_MARKER()) {
			value = null;
		}
		return (LinkedNode)value;
	}

	public abstract boolean isRemoved();

	// Links the closest live neighbours around this node, retrying while they are removed concurrently
	public final void unlink() {
		// A node with no next link, either a tail or a closed node, has no successor to relink, so
		// unlink stops here.
		if (this.getNext() == null) {
			return;
		}
		outer:
		while (true) {
			final AtomicReferenceFieldUpdater prevUpdater = LinkedNode.PREV_UPDATER;
			LinkedNode prev;
			for (prev = (LinkedNode)prevUpdater.get(this); prev != null && prev.isRemoved(); prev = (LinkedNode)prevUpdater.get(prev)) {
			}
			LinkedNode next = this.getNext();
			NullChecks.requireNonNull(next);
			while (next.isRemoved()) {
				final LinkedNode following = next.getNext();
				if (following == null) {
					break;
				}
				next = following;
			}
			while (true) {
				final Object current = prevUpdater.get(next);
				// A successor whose prev link is already null keeps it null instead of gaining a
				// predecessor.
				final LinkedNode newPrev = (LinkedNode)current == null ? null : prev;
				do {
					if (prevUpdater.compareAndSet(next, current, newPrev)) {
						if (prev != null) {
							NEXT_UPDATER.set(prev, next);
						}
						// If a neighbour was removed while the links were being set, the whole
						// search runs again so that the list never points at a dead node.
						if (next.isRemoved() && next.getNext() != null || prev != null && prev.isRemoved()) {
							continue outer;
						}
						return;
					}
				} while (prevUpdater.get(next) == current);
			}
		}
	}

	static {
		NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "_next$volatile");
		PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "_prev$volatile");
	}
}
