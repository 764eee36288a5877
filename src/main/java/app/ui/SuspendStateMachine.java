/*
 * Continuation that, when resumed, saves the result and re-enters FormatFilter.runSuspended with
 * itself, reporting suspension to its caller.
 */
package app.ui;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class SuspendStateMachine extends Continuation {
    public int label;
    public Object savedValue;
    public Object result;

    public SuspendStateMachine(Resumable completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing in the top bit keeps the lower bits of label intact.
        this.label |= 0x80000000;
        FormatFilter.runSuspended(null, null, null, this);
        // Returned no matter what runSuspended did.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
