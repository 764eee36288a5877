package app.ui;

/** Called after the progress tracker changed. */
public interface UpdateCallback {
	void run();
}
