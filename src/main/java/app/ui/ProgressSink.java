/*
 * Appends an event together with its payload to the event list of the scheduler's guard, cast to
 * EventStore.
 */
package app.ui;

/** Kind 0: stores a decorated event in its scheduler's event store. */
public final class ProgressSink implements Runnable {
	public final FormatHelperTarget scheduler;
	public final DownloadEvent event;
	public final Payload payload;
	public final int kind;

	public ProgressSink(FormatHelperTarget scheduler, DownloadEvent event, Payload payload, int kind) {
		this.scheduler = scheduler;
		this.event = event;
		this.payload = payload;
		this.kind = kind;
	}

	/**
	 * Each stored array holds the event first and the payload second; a guard of another type
	 * fails with ClassCastException.
	 */
	@Override
	public void run() {
		((EventStore) scheduler.guard).events.add(new Object[]{event, payload});
	}
}
