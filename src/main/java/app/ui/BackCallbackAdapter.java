/*
 * A platform back callback that keeps a handler and a gesture callback; onBackInvoked has an empty
 * body.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

public class BackCallbackAdapter implements OnBackInvokedCallback {
	public final BackHandlerBase handler;
	public final BackGestureCallback callback;

	public BackCallbackAdapter(BackHandlerBase handler, BackGestureCallback callback) {
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public void onBackInvoked() {
	}
}
