package app.ui;

/**
 * Compare-and-set and plain-set operations on a {@link FutureState} and its waiters.
 */
public abstract class AtomicHelper {
	public abstract boolean casListeners(FutureState ref, Listener expect, Listener update);

	public abstract void setWaiterThread(Waiter waiter, Thread newValue);

	public abstract void setWaiterNext(Waiter waiter, Waiter newValue);

	public abstract boolean casWaiters(FutureState ref, Waiter expect, Waiter update);

	public abstract boolean casValue(FutureState ref, Object expect, Object update);
}
