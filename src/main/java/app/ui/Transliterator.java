package app.ui;

public class Transliterator {
	/** Throws the exception of a failed result; any other value passes. */
	public static void checkResult(Object result) {
		Throwable failure = Outcome.exceptionOrNull(result);
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw new RuntimeException(failure);
		}
	}
}
