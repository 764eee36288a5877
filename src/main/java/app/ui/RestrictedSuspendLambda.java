/*
 * Suspend block whose context is always the empty context; construction fails for a completion
 * with any other context.
 */
package app.ui;

public abstract class RestrictedSuspendLambda extends SuspendBlock {
    public RestrictedSuspendLambda(Resumable completion) {
        super(completion);
        // A null completion is accepted, and the check compares by identity with
        // EmptyContext.INSTANCE.
        if(completion != null && completion.getContext() != EmptyContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final ScopeContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
