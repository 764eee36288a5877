package app.ui;

import java.util.ArrayList;

/** Keeps scheduled events; runGuarded runs a store action under the store's lock. */
public final class EventStore {
	public final ArrayList<Object[]> events = new ArrayList<>();

	public synchronized void runGuarded(Runnable action) {
		action.run();
	}
}
