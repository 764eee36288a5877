package app.ui;

import androidx.lifecycle.LifecycleRegistry;

/** Counts started and resumed activities for a process-wide lifecycle (DispatchRunnable 14 sends pause and stop). */
public final class LifecycleTracker {
	public final LifecycleRegistry registry;
	public int startedCount;
	public int resumedCount;
	public boolean pauseSent = true;
	public boolean stopSent = true;

	public LifecycleTracker(LifecycleRegistry registry) {
		this.registry = registry;
	}
}
