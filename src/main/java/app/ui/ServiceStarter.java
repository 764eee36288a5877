package app.ui;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must enter the foreground within a few seconds (API 26+). */
public final class ServiceStarter {
	private ServiceStarter() {
	}

	public static void startForegroundService(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
