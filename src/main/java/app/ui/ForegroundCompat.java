package app.ui;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Puts the processing service in the foreground with its progress notification (id 1001) as the
 * data-sync type the manifest declares (API 29+).
 */
public final class ForegroundCompat {
	public static final int NOTIFICATION_ID = 1001;

	private ForegroundCompat() {
	}

	public static void start(Service service, Notification notification) {
		service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
	}
}
