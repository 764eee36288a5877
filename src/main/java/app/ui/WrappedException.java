package app.ui;

/** Carries a failure that is unwrapped before it completes a coroutine. */
public class WrappedException extends RuntimeException {
	public final Throwable cause;

	public WrappedException(Throwable cause) {
		super(cause);
		this.cause = cause;
	}
}
