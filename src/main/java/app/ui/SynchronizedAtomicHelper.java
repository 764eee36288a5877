/*
 * Implements AtomicHelper's compare-and-set operations by locking the FutureState and comparing
 * references, while waiter fields are set by plain writes.
 */
package app.ui;

/**
 * {@link AtomicHelper} based on overall synchronization.
 */
public final class SynchronizedAtomicHelper extends AtomicHelper {
  @Override
  public boolean casListeners(
      FutureState ref,
      Listener expect,
      Listener update) {
    // The swap is atomic only against other callers locking the same FutureState; comparison is by
    // reference, not equals.
    synchronized (ref) {
      if (ref.listeners == expect) {
        ref.listeners = update;
      } else {
        return false;
      }
    }

    return true;
  }

  @Override
  public void setWaiterThread(Waiter waiter, Thread newValue) {
    // Plain unsynchronized write.
    waiter.thread = newValue;
  }

  @Override
  public void setWaiterNext(Waiter waiter, Waiter newValue) {
    waiter.next = newValue;
  }

  @Override
  public boolean casWaiters(
      FutureState ref,
      Waiter expect,
      Waiter update) {
    synchronized (ref) {
      if (ref.waiters == expect) {
        ref.waiters = update;
      } else {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean casValue(
      FutureState ref,
      Object expect,
      Object update) {
    synchronized (ref) {
      if (ref.value == expect) {
        ref.value = update;
      } else {
        return false;
      }
    }

    return true;
  }
}
