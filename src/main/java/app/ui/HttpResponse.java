package app.ui;

import java.io.Closeable;

import okhttp3.Headers;
import okhttp3.Response;

/** Status, headers and body of an answer. Close it to release the connection. */
public final class HttpResponse implements Closeable {
	public final Response response;
	public final int code;
	public final Headers headers;
	public final HttpBody body;

	public HttpResponse(Response response) {
		this.response = response;
		this.code = response.code();
		this.headers = response.headers();
		this.body = response.body() == null ? null : new HttpBody(response.body());
	}

	/** True for codes 200 to 299. */
	public boolean isSuccessful() {
		return response.isSuccessful();
	}

	@Override
	public void close() {
		response.close();
	}
}
