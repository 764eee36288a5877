package app.ui;

import okhttp3.Request;

/** A built request, ready for HttpClient.newCall. */
public final class HttpRequest {
	public final Request request;

	public HttpRequest(Request request) {
		this.request = request;
	}
}
