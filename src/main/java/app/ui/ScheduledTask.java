package app.ui;

/** A task to run after delayMs. */
public abstract class ScheduledTask implements Runnable {
	public final long delayMs;

	public ScheduledTask(long delayMs) {
		this.delayMs = delayMs;
	}
}
