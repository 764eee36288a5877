package app.ui;

/**
 * A job's completion hooks; the job itself is an element of its context.
 */
public abstract class JobBase implements ScopeContext {
	public final boolean active;

	public JobBase(boolean active) {
		this.active = active;
	}

	public abstract void attachParent(ParentJob parent);

	public abstract Object completeState(Object state);

	public abstract void afterCompletion(Object state);

	public abstract void handleUncaughtException(InternalCoroutineException exception);

	public abstract String cancellationMessage();

	public abstract void onResultReceived(Object state);
}
