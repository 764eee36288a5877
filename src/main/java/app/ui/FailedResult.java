package app.ui;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** A completion state holding the failure; handled is 1 once the failure was handled. */
public class FailedResult {
	public static final AtomicIntegerFieldUpdater<FailedResult> HANDLED = AtomicIntegerFieldUpdater.newUpdater(FailedResult.class, "handled");
	public final Throwable cause;
	private volatile int handled;

	public FailedResult(Throwable cause, boolean handled) {
		this.cause = cause;
		this.handled = handled ? 1 : 0;
	}
}
