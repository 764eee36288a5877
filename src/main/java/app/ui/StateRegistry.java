package app.ui;

/**
 * Saved state of a screen. scheduleRecreation marks that the view models' saved state handles are
 * to be attached again when the screen is recreated.
 */
public class StateRegistry {
	public volatile boolean recreationScheduled;

	public void scheduleRecreation() {
		recreationScheduled = true;
	}
}
