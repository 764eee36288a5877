/*
 * Receives a changed value through its single onValueChanged method.
 */
package app.ui;

public interface TrackerCallback {
	void onValueChanged(Object value);
}
