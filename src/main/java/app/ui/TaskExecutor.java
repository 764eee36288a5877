package app.ui;

/** Runs tasks (DispatchRunnable's default case hands it a ReadyAction). */
public interface TaskExecutor {
	void execute(Runnable task);
}
