/*
 * Tracks whether device storage is not low, using the storage OK and LOW broadcasts.
 * getCurrentValue reads the current sticky broadcast, and onReceive publishes true for OK and
 * false for LOW as later broadcasts arrive.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class StorageNotLowTracker extends ReceiverTracker {
    static {
        TagLogger.forTag("StorageNotLowTracker");
    }

    public StorageNotLowTracker(final Context context, final TrackerCallback callback) {
        super(context, callback);
    }

    @Override
    public final IntentFilter createFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DEVICE_STORAGE_OK");
        intentFilter.addAction("android.intent.action.DEVICE_STORAGE_LOW");
        return intentFilter;
    }

    @Override
    public final Object getCurrentValue() {
        // Passing a null receiver registers nothing and only returns the current sticky intent, if
        // there is one.
        Intent intent = this.context.registerReceiver(null, createFilter());
        // With no sticky broadcast, storage counts as not low, so the result is true.
        if (intent == null || intent.getAction() == null) {
            return true;
        }
        switch (intent.getAction()) {
            case "android.intent.action.DEVICE_STORAGE_LOW": {
                return false;
            }
            case "android.intent.action.DEVICE_STORAGE_OK": {
                return true;
            }
            // Any other action yields null rather than a boolean.
            default: {
                return null;
            }
        }
    }

    @Override
    public final void onReceive(final Intent intent) {
        if (intent.getAction() != null) {
            TagLogger logger = TagLogger.shared();
            intent.getAction();
            logger.log();
            String action = intent.getAction();
            // Any other action is ignored and nothing is published.
            switch (action) {
                case "android.intent.action.DEVICE_STORAGE_LOW": {
                    this.publish(false);
                    break;
                }
                case "android.intent.action.DEVICE_STORAGE_OK": {
                    this.publish(true);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
