package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications; without the notification permission the system throws SecurityException. */
public final class NotificationPoster {
	public final NotificationManager manager;

	public NotificationPoster(Context context) {
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void post(int id, Notification notification) {
		manager.notify(id, notification);
	}
}
