/*
 * Adapts a plain Executor to TaskExecutor by passing each task straight to it.
 */
package app.ui;

import java.util.concurrent.Executor;

/** A TaskExecutor over an executor. */
public class ExecutorHolder implements TaskExecutor {
	public final Executor executor;

	public ExecutorHolder(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void execute(Runnable task) {
		executor.execute(task);
	}
}
