package app.ui;

/** Holds one runnable to run once (DispatchRunnable 5). */
public final class RunnableSlot {
	public Runnable runnable;
}
