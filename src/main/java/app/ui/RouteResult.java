package app.ui;

import org.json.JSONObject;

/**
 * One route's answer in the audio race: its name, the format list it read, and whether that list
 * is a complete yt-dlp info JSON (which yt-dlp can load again with --load-info-json).
 */
public final class RouteResult {
	public final String route;
	public final JSONObject info;
	public final boolean fullInfo;

	public RouteResult(String route, JSONObject info, boolean fullInfo) {
		this.route = route;
		this.info = info;
		this.fullInfo = fullInfo;
	}
}
