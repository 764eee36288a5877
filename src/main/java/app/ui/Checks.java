package app.ui;

public class Checks {
	public static void checkNotNull(final Object value, final String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}

	/** Returned by completeState while the job still waits for its children. */
	public static final Object AWAITING_CHILDREN = new Object();
}
