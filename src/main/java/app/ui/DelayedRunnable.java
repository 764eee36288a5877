/*
 * A scheduled task that, once its delay passes, resumes the held continuation on the stored
 * dispatcher; toString appends the continuation to the base task's text.
 */
package app.ui;

public final class DelayedRunnable extends ScheduledTask {
    public final LoopDispatcher request;
    public final PendingContinuation continuation;

    public DelayedRunnable(LoopDispatcher request, long delayMs, PendingContinuation continuation) {
        super(delayMs);
        this.request = request;
        this.continuation = continuation;
    }

    @Override
    public final void run() {
        continuation.resumeOn(request);
    }

    @Override
    public final String toString() {
        return super.toString() + continuation;
    }
}
