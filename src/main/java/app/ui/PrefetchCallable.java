package app.ui;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Reads a video's full info through the video engine in the background, while the user looks at the preview. */
public final class PrefetchCallable implements Callable<JSONObject> {
	public final String url;

	public PrefetchCallable(String url) {
		this.url = url;
	}

	@Override
	public JSONObject call() throws Exception {
		YoutubeDownloader.awaitEngine();
		return FormatUtil.fetchVideoInfo(url, null, false, null, "prefetch");
	}
}
