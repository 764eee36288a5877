package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tracks a value from broadcasts and passes each new value to its callback.
 */
public abstract class ReceiverTracker {
	public final Context context;
	public final TrackerCallback callback;

	public ReceiverTracker(final Context context, final TrackerCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public final void publish(final Object value) {
		this.callback.onValueChanged(value);
	}

	public abstract IntentFilter createFilter();

	public abstract Object getCurrentValue();

	public abstract void onReceive(Intent intent);
}
