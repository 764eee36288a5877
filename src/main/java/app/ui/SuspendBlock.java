package app.ui;

/**
 * A suspending block; create binds it to a receiver and a completion, invoke runs it.
 */
public abstract class SuspendBlock {
	private final Resumable completion;

	public SuspendBlock(Resumable completion) {
		this.completion = completion;
	}

	public ScopeContext getContext() {
		return completion.getContext();
	}

	public abstract Resumable create(Object receiver, Resumable completion);

	public abstract Object invoke(Object receiver, Object completion);
}
