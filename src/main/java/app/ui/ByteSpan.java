package app.ui;

/** Bytes start to end (inclusive) of a stream, and the time in seconds where they start. */
public final class ByteSpan {
	public long start;
	public long end;
	public double startTime;
}
