package app.ui;

/** Reports one item's progress to the job's tracker. */
public final class ProgressTracker {
	public final JobProgressTracker listener;
	public final Task task;

	public ProgressTracker(JobProgressTracker listener, int id) {
		this.listener = listener;
		this.task = new Task(id);
	}

	/** The item: its position in the tracker. */
	public static final class Task {
		public final int id;

		public Task(int id) {
			this.id = id;
		}
	}
}
