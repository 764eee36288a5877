/*
 * Holds listeners, waiters and a value, each volatile so every thread sees the latest write.
 */
package app.ui;

public class FutureState {
	public volatile Listener listeners;
	public volatile Waiter waiters;
	public volatile Object value;
}
