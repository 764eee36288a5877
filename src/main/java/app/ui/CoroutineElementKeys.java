package app.ui;

public class CoroutineElementKeys {
	/** The key of the job element in a context. */
	public static final Object JOB = new Object();
}
