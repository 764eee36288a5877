package app.ui;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs its tasks one after another on the given executor (each wrapped as MainUiTask 0). */
public final class SerialTaskQueue implements Executor {
	public final Executor executor;
	public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	public Runnable active;

	public SerialTaskQueue(Executor executor) {
		this.executor = executor;
	}

	@Override
	public synchronized void execute(Runnable command) {
		tasks.add(new MainUiTask(0, this, command));
		if (active == null) scheduleNext();
	}

	/** Hands the next waiting task to the executor; called when a task ends. */
	public synchronized void scheduleNext() {
		active = tasks.poll();
		if (active != null) executor.execute(active);
	}
}
