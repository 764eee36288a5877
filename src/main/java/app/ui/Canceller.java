package app.ui;

import com.draronia.shortsmaker.core.CancelToken;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cancel flag of one job or lookup, plus the work it must stop: the yt-dlp process ids that
 * YoutubeDownloader.destroyProcesses kills and the FFmpeg session ids that the service cancels.
 */
public class Canceller {
	public volatile boolean cancelled;
	public final Set<String> processIds = ConcurrentHashMap.newKeySet();
	public final Set<Long> sessionIds = ConcurrentHashMap.newKeySet();

	public void throwIfCancelled() {
		if (cancelled)
			throw new CancelToken.Cancelled();
	}
}
