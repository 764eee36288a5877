package app.ui;

/** A suspend function's state machine; invokeSuspend runs its next step. */
public abstract class Continuation {
	public final Object completion;

	public Continuation(Object completion) {
		this.completion = completion;
	}

	public abstract Object invokeSuspend(Object result);
}
