package app.ui;

import java.io.File;
import java.io.IOException;
import java.util.function.LongConsumer;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request body. Kind 1: the file second with type first (a ContentType). Kind 0: the body first
 * sent unchanged, reporting to second (a LongConsumer) how many of its bytes went out so far.
 */
public final class UploadBody extends RequestBody {
	public final int kind;
	public final RequestBody inner;
	public final LongConsumer sent;

	public UploadBody(int kind, Object first, Object second) {
		this.kind = kind;
		if (kind == 1) {
			this.inner = RequestBody.create((File) second, ((ContentType) first).mediaType);
			this.sent = null;
		} else {
			this.inner = (RequestBody) first;
			this.sent = (LongConsumer) second;
		}
	}

	@Override
	public MediaType contentType() {
		return inner.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return inner.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		if (sent == null) {
			inner.writeTo(sink);
			return;
		}
		long[] total = {0};
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				total[0] += byteCount;
				sent.accept(total[0]);
			}
		});
		inner.writeTo(counting);
		counting.flush();
	}
}
