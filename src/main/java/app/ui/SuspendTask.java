package app.ui;

/** A suspend step; invokeSuspend receives the result of the previous one. */
public abstract class SuspendTask {
	public final CoroutineContinuation completion;

	public SuspendTask(CoroutineContinuation completion) {
		this.completion = completion;
	}

	public abstract Object invokeSuspend(Object result);
}
