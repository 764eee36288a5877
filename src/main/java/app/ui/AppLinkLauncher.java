package app.ui;

import android.app.Application;

/** The application, through which LinkOpener starts an ad link (KliporaApp.launch). Kind 8: ad links. */
public final class AppLinkLauncher implements LinkLauncher {
	public final Application app;
	public final int kind;

	public AppLinkLauncher(Application app, int kind) {
		this.app = app;
		this.kind = kind;
	}
}
