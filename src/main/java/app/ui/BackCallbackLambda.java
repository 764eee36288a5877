package app.ui;

import android.window.OnBackInvokedCallback;

/**
 * Runs the source on back; the int argument is not used.
 */
public final class BackCallbackLambda implements OnBackInvokedCallback {
	public final Source source;

	public BackCallbackLambda(final Source source, final int kind) {
		this.source = source;
	}

	@Override
	public void onBackInvoked() {
		this.source.invoke();
	}
}
