package app.ui;

import okhttp3.OkHttpClient;

/** An HTTP client (okhttp); clients from ClientFactory differ in timeouts, pool and resolver. */
public final class HttpClient {
	public final OkHttpClient client;

	public HttpClient(HttpClientBuilder builder) {
		this.client = builder.build();
	}

	/** A builder that starts from this client's settings. */
	public HttpClientBuilder newBuilder() {
		return new HttpClientBuilder(client.newBuilder());
	}

	public HttpCall newCall(HttpRequest request) {
		return new HttpCall(client.newCall(request.request));
	}
}
