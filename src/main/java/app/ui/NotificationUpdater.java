package app.ui;

import android.app.Notification;

import com.draronia.shortsmaker.core.ProcessingService;

/**
 * Keeps the progress notification (id 1001) in step with the running job. Posts are throttled:
 * a new percent always posts, a new status line at most once a second, as the system drops
 * faster updates anyway.
 */
public final class NotificationUpdater implements JobListener {
	public final ProcessingService service;
	public String lastStatus;
	public long lastPostAt;

	public NotificationUpdater(ProcessingService service) {
		this.service = service;
	}

	@Override
	public void onJobChanged(FeatureFlags flags) {
		if (!flags.isRunning())
			return;
		int percent = flags.percent;
		String status = flags.statusLine;
		long now = System.currentTimeMillis();
		boolean newPercent = percent != flags.lastReportedPercent;
		boolean newStatus = status != null && !status.equals(lastStatus) && now - lastPostAt >= 1000;
		if (!newPercent && !newStatus)
			return;
		int stage = flags.stageIndex;
		// An unknown stage fraction (below 0) shows a moving bar until the first percent is known.
		boolean indeterminate = percent <= 0 && stage >= 0 && stage < 5 && flags.stageFraction[stage] < 0;
		Notification n = service.buildNotification(status, percent, indeterminate);
		try {
			new NotificationPoster(service).post(ForegroundCompat.NOTIFICATION_ID, n);
		} catch (SecurityException ignored) {
			// Without the permission the service still runs; only the shade stays empty.
		}
		flags.lastReportedPercent = percent;
		lastStatus = status;
		lastPostAt = now;
	}
}
