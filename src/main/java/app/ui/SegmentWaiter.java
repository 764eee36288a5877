/*
 * A callback that receives a QueueSegment together with its integer index.
 */
package app.ui;

public interface SegmentWaiter {
	void onEvent(QueueSegment segment, int index);
}
