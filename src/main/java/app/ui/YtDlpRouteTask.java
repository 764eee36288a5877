package app.ui;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * A race route that reads the format list through the video engine (yt-dlp -J). route holds the
 * name, the extractor arguments (or null) and "1" to force IPv4. Tries the lookup up to tries
 * times, then posts exactly one RouteResult or Exception.
 */
public final class YtDlpRouteTask implements Runnable {
	public final LinkedBlockingQueue<Object> queue;
	public final String[] route;
	public final String url;
	public final Canceller canceller;
	public final int tries;

	public YtDlpRouteTask(LinkedBlockingQueue<Object> queue, String[] route, String url, Canceller canceller, int tries) {
		this.queue = queue;
		this.route = route;
		this.url = url;
		this.canceller = canceller;
		this.tries = tries;
	}

	@Override
	public void run() {
		Throwable last = null;
		for (int i = 0; i < Math.max(1, tries) && !canceller.cancelled; i++) {
			try {
				// Only this kind of route needs the engine, so only it waits for the engine's start.
				YoutubeDownloader.awaitEngine();
				JSONObject info = FormatUtil.fetchVideoInfo(url, route[1], "1".equals(route[2]), canceller, "route");
				queue.add(new RouteResult(route[0], info, true));
				return;
			} catch (Throwable t) {
				last = t;
			}
		}
		queue.add(new Exception(route[0] + ": " + (last == null ? "stopped" : YoutubeDownloader.shortError(last))));
	}
}
