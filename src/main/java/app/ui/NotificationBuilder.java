package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * A notification put together field by field, then built through androidx's NotificationCompat.
 * notification holds the parts set directly (the small icon); addFlag adds Notification.FLAG_*
 * bits to the result.
 */
public final class NotificationBuilder {
	/** Longest title or text a notification keeps, as the platform limits it. */
	static final int MAX_LENGTH = 5 * 1024;

	public final Context context;
	public final String channelId;
	public final Notification notification = new Notification();
	public CharSequence title;
	public CharSequence text;
	public int progressMax;
	public int progress;
	public boolean indeterminate;
	public boolean silent;
	public int color;
	public String category;
	public int visibility;
	public PendingIntent contentIntent;
	public final ArrayList<NotificationAction> actions = new ArrayList<>();
	public ExpandedTextStyle style;
	public int flags;

	public NotificationBuilder(Context context, String channelId) {
		this.context = context;
		this.channelId = channelId;
	}

	/** The text cut to MAX_LENGTH characters; null stays null. */
	public static CharSequence limitLength(CharSequence text) {
		if (text == null || text.length() <= MAX_LENGTH)
			return text;
		return text.subSequence(0, MAX_LENGTH);
	}

	public void setStyle(ExpandedTextStyle style) {
		this.style = style;
	}

	public void addFlag(int flag) {
		flags |= flag;
	}

	public Notification build() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(notification.icon)
				.setContentTitle(title)
				.setContentText(text)
				.setColor(color)
				.setCategory(category)
				.setVisibility(visibility)
				.setContentIntent(contentIntent)
				.setSilent(silent)
				.setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
				.setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
				.setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0);
		if (progressMax > 0 || indeterminate)
			b.setProgress(progressMax, progress, indeterminate);
		if (style != null)
			b.setStyle(new NotificationCompat.BigTextStyle().bigText(style.bigText));
		for (NotificationAction action : actions)
			b.addAction(action.icon, action.title, action.intent);
		Notification n = b.build();
		n.flags |= flags;
		return n;
	}
}
