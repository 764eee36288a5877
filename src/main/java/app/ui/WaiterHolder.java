package app.ui;

public final class WaiterHolder {
    public final Waiter2 waiter;

    public WaiterHolder(Waiter2 waiter) { this.waiter = waiter; }

    @Override
    public final String toString() { return "WaiterEB(" + this.waiter + ")"; }
}
