package app.ui;

public class FormatFilter {
	/** Resumes the continuation with value. */
	public static void resumeCancellable(Object value, Resumable continuation) {
		continuation.resumeWith(value);
	}

	/** The suspend function this state machine re-enters is not part of the app. */
	public static Object runSuspended(Object first, Object second, Object third, Continuation continuation) {
		throw new UnsupportedOperationException("runSuspended is not available");
	}
}
