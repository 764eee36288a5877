package app.ui;

import java.io.IOException;

import okhttp3.Call;
import okio.Timeout;

/** One request in flight. timeout bounds the whole call; cancel() ends it from another thread. */
public final class HttpCall {
	public final Call call;
	public final Timeout timeout;

	public HttpCall(Call call) {
		this.call = call;
		this.timeout = call.timeout();
	}

	public HttpResponse execute() throws IOException {
		return new HttpResponse(call.execute());
	}

	public void cancel() {
		call.cancel();
	}
}
