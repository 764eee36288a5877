package app.ui;

/**
 * Ties a piece of work to its job: the job's canceller, and the step it is (2: the audio check).
 * A job that wants progress subclasses it; part 0 is the video download, part 1 its audio.
 */
public class TaskHook {
	public final Canceller canceller;
	public final int step;

	public TaskHook(Canceller canceller, int step) {
		this.canceller = canceller;
		this.step = step;
	}

	/** fraction runs from 0 to 1 within the part. */
	public void onProgress(int part, float fraction) {
	}
}
