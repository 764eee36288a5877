package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Body of an answer, read once. Subclasses say how long it is, its type and where its bytes come
 * from; the readers below work on that.
 */
public abstract class ResponseBody {
	/** Length in bytes, or -1 when unknown. */
	public abstract long getLength();

	public abstract ContentType getParsedType();

	public abstract ByteSource getSource();

	public long contentLength() {
		return getLength();
	}

	public InputStream byteStream() {
		return getSource().inputStream();
	}

	public byte[] bytes() throws IOException {
		try (InputStream in = byteStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** The body as text, in the charset its type names, UTF-8 otherwise. */
	public String string() throws IOException {
		ContentType type = getParsedType();
		Charset charset = type == null ? null : type.mediaType.charset(null);
		return new String(bytes(), charset == null ? StandardCharsets.UTF_8 : charset);
	}
}
