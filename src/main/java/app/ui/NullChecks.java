/*
 * Static null guards that throw NullPointerException when the value is null and return normally
 * otherwise, plus a null-tolerant equality test.
 */
package app.ui;

public class NullChecks {
	public NullChecks() {
	}

	public static void checkParameterNotNull(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}

	/**
	 * Two nulls are equal; a null first with a non-null second is not, and otherwise the first
	 * argument's equals decides.
	 */
	public static boolean areEqual(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Same check and message as checkParameterNotNull and requireParam, naming the parameter in
	 * the exception text.
	 */
	public static void checkNotNullParameter(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}

	public static void requireNonNull(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}

	public static void checkValueNotNull(Object value, String expression) {
		if (value == null) {
			throw new NullPointerException(expression + " must not be null");
		}
	}

	public static void requireParam(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}

	/**
	 * Delegates to checkValueNotNull, so the message is the expression followed by "must not be
	 * null".
	 */
	public static void requireValue(Object value, String expression) {
		checkValueNotNull(value, expression);
	}
}
