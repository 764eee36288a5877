/*
 * An abstract factory that turns a BackGestureCallback into a platform back callback.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

public abstract class BackHandlerBase {
	public abstract OnBackInvokedCallback createBackCallback(BackGestureCallback callback);
}
