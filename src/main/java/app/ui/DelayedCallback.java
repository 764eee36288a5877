package app.ui;

import android.app.Application;

/** Posted by DispatchRunnable 0: kind 1 records the token being recreated, kind 2 unregisters the callbacks. */
public final class DelayedCallback implements Runnable {
	public final Object first;
	public final Object second;
	public final int kind;
	public final boolean flag;

	public DelayedCallback(Object first, Object second, int kind, boolean flag) {
		this.first = first;
		this.second = second;
		this.kind = kind;
		this.flag = flag;
	}

	@Override
	public void run() {
		if (kind == 1) {
			((RecreateCallbacks) first).token = second;
		} else {
			((Application) first).unregisterActivityLifecycleCallbacks((RecreateCallbacks) second);
		}
	}
}
