package app.ui;

import java.io.InputStream;

import okio.BufferedSource;

/** A ByteSource over an okio source, as a network response delivers it. */
public final class BufferedByteSource extends ByteSource {
	public final BufferedSource source;

	public BufferedByteSource(BufferedSource source) {
		this.source = source;
	}

	@Override
	public InputStream inputStream() {
		return source.inputStream();
	}
}
