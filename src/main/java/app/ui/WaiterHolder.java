/*
 * Holds one SegmentWaiter and prints it inside a labeled wrapper in toString.
 */
package app.ui;

public final class WaiterHolder {
    public final SegmentWaiter waiter;

    public WaiterHolder(SegmentWaiter waiter) { this.waiter = waiter; }

    @Override
    public final String toString() { return "WaiterEB(" + this.waiter + ")"; }
}
