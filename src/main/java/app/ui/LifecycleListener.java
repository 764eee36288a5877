/*
 * A callback interface for start, stop and destroy lifecycle events.
 */
package app.ui;

public interface LifecycleListener {
	public void onDestroy();

	public void onStart();

	public void onStop();
}
