package app.ui;

import okio.ByteString;

/** An immutable run of bytes, here a multipart boundary. */
public final class ByteSequence {
	public final ByteString bytes;

	public ByteSequence(String text) {
		this.bytes = ByteString.encodeUtf8(text);
	}
}
