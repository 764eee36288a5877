package app.ui;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers the yt-dlp processes of this app run. */
public final class ProcessIds {
	public static final AtomicInteger counter = new AtomicInteger();

	private ProcessIds() {
	}
}
