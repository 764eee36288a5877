/*
 * A linked node pairing a thread with the next node; both fields are volatile, so writes show
 * across threads.
 */
package app.ui;

public final class Waiter {
	public volatile Thread thread;
	public volatile Waiter next;
}
