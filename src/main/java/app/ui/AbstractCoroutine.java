/*
 * Base for a coroutine that is also a job. It joins the job found in the parent context, then
 * exposes a context made of the parent plus itself. startWith launches a two-argument suspend
 * block in one of four modes, and every outcome funnels into resumeWith. resumeWith records the
 * completion state and, unless children are still running, calls afterCompletion. onResultReceived
 * splits that final state into the onSuccess or onExceptionalCompletion hook for subclasses.
 */
package app.ui;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class AbstractCoroutine extends JobBase implements Resumable, ScopeProvider {
    /**
     * The parent context plus this coroutine; getContext and getCoroutineContext both return it.
     */
    public final ScopeContext context;

    public AbstractCoroutine(ScopeContext parentContext, boolean active) {
        super(active);
        // Registers with whatever job the parent context holds under the JOB key; the cast
        // requires that element to be a ParentJob.
        this.attachParent(((ParentJob)parentContext.get(CoroutineElementKeys.JOB)));
        this.context = parentContext.plus(this);
    }

    @Override
    public final void handleUncaughtException(InternalCoroutineException exception) {
        CoroutineIntrinsics.handleCoroutineException(this.context, exception);
    }

    @Override
    public final String cancellationMessage() {
        // Uses the runtime class name, so a subclass named LoadJob gives "LoadJob was cancelled".
        return this.getClass().getSimpleName() + " was cancelled";
    }

    @Override
    public final ScopeContext getContext() {
        return this.context;
    }

    @Override
    public final ScopeContext getCoroutineContext() {
        return this.context;
    }

    /**
     * Hook for subclasses, called with the failure cause and whether the failed result was flagged
     * handled; it does nothing by default.
     */
    public void onExceptionalCompletion(Throwable cause, boolean handled) {
    }

    @Override
    public final void onResultReceived(Object state) {
        if(state instanceof FailedResult) {
            // The handled flag counts as set only when it reads exactly 1.
            this.onExceptionalCompletion(((FailedResult)state).cause, FailedResult.HANDLED.get(((FailedResult)state)) == 1);
            return;
        }
        this.onSuccess(state);
    }

    /**
     * Hook for subclasses, called with the final value of a normal completion; it does nothing by
     * default.
     */
    public void onSuccess(Object value) {
    }

    @Override
    public final void resumeWith(Object result) {
        // A failed result is wrapped in a FailedResult marked unhandled, so completeState sees one
        // form for every failure.
        Throwable failure = Outcome.exceptionOrNull(result);
        if(failure != null) {
            result = new FailedResult(failure, false);
        }
        Object state = this.completeState(result);
        // While the job must still wait for children, completion finishes later and
        // afterCompletion is not called here.
        if(state == Checks.AWAITING_CHILDREN) {
            return;
        }
        this.afterCompletion(state);
    }

    /**
     * The mode's ordinal picks the start strategy in kotlinx CoroutineStart order: DEFAULT, LAZY,
     * ATOMIC, UNDISPATCHED.
     */
    public final void startWith(kotlinx.coroutines.CoroutineStart mode, AbstractCoroutine receiver, kotlin.jvm.functions.Function2 block) {
        try {
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            switch(mode.ordinal()) {
                case 0: {
                    try {
                        // Creates the block's continuation bound to this coroutine and dispatches
                        // it through the interceptor with the cancellable resume.
                        FormatFilter.resumeCancellable(unit, CoroutineIntrinsics.intercepted(((SuspendBlock)block).create(receiver, this)));
                        return;
                    }
                    catch(Throwable startError) {
                        // A start failure completes this coroutine with the unwrapped cause, and
                        // the cause is then also rethrown to the caller.
                        Throwable cause = startError;
                        if(cause instanceof WrappedException) {
                            cause = ((WrappedException)cause).cause;
                        }
                        this.resumeWith(ResultUtils.failure(cause));
                        throw cause;
                    }
                }
                case 1: {
                    // Lazy start: nothing to do until started later.
                    return;
                }
                case 2: {
                    // ATOMIC resumes the intercepted continuation directly, without the
                    // cancellable resume used by mode 0.
                    CoroutineIntrinsics.intercepted(((SuspendBlock)block).create(receiver, this)).resumeWith(unit);
                    return;
                }
                case 3: {
                    Object result;
                    try {
                        ScopeContext scopeContext = this.context;
                        // UNDISPATCHED runs the block right here on the caller's thread with this
                        // coroutine's thread context installed. The finally block restores the
                        // previous value even if the block throws.
                        Object previous = NumericUtils.updateThreadContext(scopeContext, null);
                        try {
                            NumericUtils.checkArity(2, block);
                            result = block.invoke(receiver, this);
                        }
                        finally {
                            NumericUtils.restoreThreadContext(scopeContext, previous);
                        }
                    }
                    catch(Throwable blockError) {
                        // Exceptions from the block complete the coroutine exceptionally instead
                        // of propagating, with any WrappedException unwrapped first.
                        this.resumeWith(ResultUtils.failure(blockError instanceof WrappedException ? ((WrappedException)blockError).cause : blockError));
                        return;
                    }
                    // A suspended block leaves completion for later; only an immediate value
                    // completes the coroutine here.
                    if(result != CoroutineSingletons.COROUTINE_SUSPENDED) {
                        this.resumeWith(result);
                    }
                    return;
                }
                default: {
                    throw new InternalCoroutineException();
                }
            }
        }
        catch(Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged through the generic rethrow helper.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Casting to the erased type parameter T lets a checked Throwable escape a method that
     * declares none. The RuntimeException return type exists only so that callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
