package app.ui;

import java.io.InputStream;

/** Where a response body's bytes are read from. */
public abstract class ByteSource {
	public abstract InputStream inputStream();
}
