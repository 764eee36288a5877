/*
 * Wraps a back-gesture callback in an adapter that the platform's back-invoked dispatcher can
 * call.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

public final class BackInvokedCallbackFactory extends BackHandlerBase {
    @Override
    public final OnBackInvokedCallback createBackCallback(BackGestureCallback callback) {
        return new BackCallbackAdapter(this, callback);
    }
}
