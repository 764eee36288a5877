package app.ui;

/** Receives the display an ad player shows its result in. */
public interface ResultCallback {
	void showDisplay(Object display);
}
