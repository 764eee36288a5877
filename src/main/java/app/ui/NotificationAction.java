package app.ui;

import android.app.PendingIntent;

/** A button under a notification: icon (0 for none), label and what a tap sends. */
public final class NotificationAction {
	public final int icon;
	public final CharSequence title;
	public final PendingIntent intent;

	public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
		this.icon = icon;
		this.title = title;
		this.intent = intent;
	}
}
