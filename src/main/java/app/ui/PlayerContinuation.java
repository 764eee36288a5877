/*
 * A coroutine step that checks its incoming result through Transliterator.checkResult and passes
 * it back unchanged.
 */
package app.ui;

public final class PlayerContinuation extends SuspendTask {
    @Override
    public final Object invokeSuspend(Object result) {
        Transliterator.checkResult(result);
        return result;
    }

    public PlayerContinuation(CoroutineContinuation continuation) {
        super(continuation);
    }
}
