/*
 * Callbacks to resume on a dispatcher or react to a queue-segment slot event.
 */
package app.ui;

public interface PendingContinuation {
	void resumeOn(LoopDispatcher dispatcher);

	void onEvent(QueueSegment segment, int index);
}
