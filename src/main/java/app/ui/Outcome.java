package app.ui;

/** A failed result, passed to resumeWith in place of a value. */
public final class Outcome {
	public final Throwable exception;

	public Outcome(Throwable exception) {
		this.exception = exception;
	}

	/** The exception of a failed result, or null for any other value. */
	public static Throwable exceptionOrNull(Object result) {
		return result instanceof Outcome ? ((Outcome) result).exception : null;
	}
}
