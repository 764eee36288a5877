/*
 * Adapts a pending continuation to the segment-waiter interface by forwarding each event, with its
 * segment and index, unchanged.
 */
package app.ui;

public final class DelegatingCallback implements SegmentWaiter {
    public final PendingContinuation listener;

    public DelegatingCallback(PendingContinuation listener) {
        this.listener = listener;
    }

    @Override
    public final void onEvent(QueueSegment step, int which) {
        listener.onEvent(step, which);
    }
}
