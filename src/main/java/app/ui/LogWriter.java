/*
 * A Writer that collects characters into a 128-character line buffer and empties it at each
 * newline and on flush or close.
 */
package app.ui;

import java.io.Writer;

public final class LogWriter extends Writer {
	public final StringBuilder buffer;

	public LogWriter() {
		this.buffer = new StringBuilder(128);
	}

	public final void flushBuffer() {
		final StringBuilder sb = this.buffer;
		if (sb.length() > 0) {
			sb.toString();
			sb.delete(0, sb.length());
		}
	}

	@Override
	public final void close() {
		this.flushBuffer();
	}

	@Override
	public final void flush() {
		this.flushBuffer();
	}

	@Override
	public final void write(char[] cbuf, int off, int len) {
		for (int i = 0; i < len; ++i) {
			final char c = cbuf[i + off];
			// Newline characters are never added to the buffer. They only end the current line.
			if (c == '\n') {
				this.flushBuffer();
			}
			else {
				this.buffer.append(c);
			}
		}
	}
}
