package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The two notification channels of the processing service: a quiet one for the running job's
 * progress and one for the finished job.
 */
public final class ChannelFactory {
	public static final String BACKGROUND = "Klipora_Background";
	public static final String DONE = "Klipora_Done";

	private ChannelFactory() {
	}

	public static NotificationChannel backgroundChannel() {
		return new NotificationChannel(BACKGROUND, "Processing", NotificationManager.IMPORTANCE_LOW);
	}

	public static void configureBackground(NotificationChannel channel) {
		channel.setDescription("Progress while shorts are made");
		channel.setShowBadge(false);
	}

	/** Progress updates make no sound and no vibration. */
	public static void configureBackgroundExtras(NotificationChannel channel) {
		channel.setSound(null, null);
		channel.enableVibration(false);
	}

	public static NotificationChannel doneChannel() {
		return new NotificationChannel(DONE, "Finished", NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static void configureDone(NotificationChannel channel) {
		channel.setDescription("When your shorts are ready or a job failed");
	}
}
