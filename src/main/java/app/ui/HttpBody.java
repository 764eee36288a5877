/*
 * Adapts an okhttp response body to the ResponseBody API, passing through its length, parsed
 * content type and byte source.
 */
package app.ui;

/** The body of a network answer. */
public final class HttpBody extends ResponseBody {
	public final okhttp3.ResponseBody body;

	public HttpBody(okhttp3.ResponseBody body) {
		this.body = body;
	}

	@Override
	public long getLength() {
		// okhttp gives -1 here when the length is unknown.
		return body.contentLength();
	}

	@Override
	public ContentType getParsedType() {
		// A body with no content type gives null, not a wrapped ContentType.
		return body.contentType() == null ? null : new ContentType(body.contentType());
	}

	@Override
	public ByteSource getSource() {
		return new BufferedByteSource(body.source());
	}
}
