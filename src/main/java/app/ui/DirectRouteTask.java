package app.ui;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * A race route that asks YouTube's player API directly, without the video engine: optionally
 * with a fresh visitor id, optionally over IPv4 only. Posts exactly one RouteResult or Exception.
 */
public final class DirectRouteTask implements Runnable {
	public final boolean ipv4;
	public final LinkedBlockingQueue<Object> queue;
	public final String name;
	public final String videoId;
	public final boolean visitor;

	public DirectRouteTask(boolean ipv4, LinkedBlockingQueue<Object> queue, String name, String videoId, boolean visitor) {
		this.ipv4 = ipv4;
		this.queue = queue;
		this.name = name;
		this.videoId = videoId;
		this.visitor = visitor;
	}

	@Override
	public void run() {
		try {
			HttpClient http = ipv4 ? ClientFactory.ipv4Client() : ClientFactory.defaultClient();
			String visitorData = visitor ? FormatUtil.fetchVisitorData(http) : null;
			JSONObject info = FormatUtil.fetchInnertubePlayer(videoId, http, visitorData);
			queue.add(new RouteResult(name, info, false));
		} catch (Throwable t) {
			queue.add(new Exception(name + ": " + YoutubeDownloader.shortError(t)));
		}
	}
}
