package app.ui;

import java.util.List;

public final class FailFast {
	/**
	 * The exception for an element that cannot be handled.
	 */
	public static IllegalStateException fromElement(final List list, final int index) {
		return new IllegalStateException("unexpected element: " + list.get(index));
	}
}
