package app.ui;

import java.util.ArrayList;

/** Work queued until flush() runs it all (DispatchRunnable 16). */
public final class PendingFlush {
	public final ArrayList<Runnable> pending = new ArrayList<>();

	public void flush() {
		ArrayList<Runnable> now;
		synchronized (pending) {
			now = new ArrayList<>(pending);
			pending.clear();
		}
		for (Runnable r : now) r.run();
	}
}
