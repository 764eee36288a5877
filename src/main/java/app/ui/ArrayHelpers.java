/*
 * Wraps an object array as a fixed-size list backed by that array.
 */
package app.ui;

import java.util.Arrays;
import java.util.List;

public final class ArrayHelpers {
	private ArrayHelpers() {
	}

	public static List toList(Object[] array) {
		return Arrays.asList(array);
	}
}
