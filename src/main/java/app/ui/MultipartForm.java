/*
 * Wraps an OkHttp MultipartBody as a RequestBody: the constructor builds the body once from a
 * boundary, a content type and FormPart parts kept in list order, and the three overrides hand
 * content type, length and writing to that body.
 */
package app.ui;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** A multipart request body: the parts, in order, between boundary lines. */
public final class MultipartForm extends RequestBody {
	/** The type of an HTML form upload. */
	public static final ContentType FORM = ContentTypes.parse("multipart/form-data");

	public final MultipartBody body;

	public MultipartForm(ByteSequence boundary, ContentType type, List parts) {
		// The boundary bytes are decoded as UTF-8 to give the boundary string.
		MultipartBody.Builder builder = new MultipartBody.Builder(boundary.bytes.utf8()).setType(type.mediaType);
		for (Object part : parts)
			builder.addPart(((FormPart) part).part);
		this.body = builder.build();
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return body.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		body.writeTo(sink);
	}
}
