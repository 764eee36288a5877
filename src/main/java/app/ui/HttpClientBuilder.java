package app.ui;

import java.util.List;

import okhttp3.OkHttpClient;

/** Settings for a new HttpClient; connectionPool, when set, replaces the client's own pool. */
public final class HttpClientBuilder {
	public final OkHttpClient.Builder builder;
	public IdleConnectionPool connectionPool;

	public HttpClientBuilder(OkHttpClient.Builder builder) {
		this.builder = builder;
	}

	/** Resolves host names through the given resolver. */
	public HttpClientBuilder apply(HostResolver resolver) {
		builder.dns(hostname -> (List) resolver.resolveHost(hostname));
		return this;
	}

	OkHttpClient build() {
		if (connectionPool != null)
			builder.connectionPool(connectionPool.pool);
		return builder.build();
	}
}
