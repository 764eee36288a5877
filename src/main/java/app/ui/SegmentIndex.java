package app.ui;

/**
 * The media segments of a DASH stream, as an MP4 sidx box or WebM cues list them: times in
 * timescale ticks per second, the byte offset of the first segment, and each segment's size and
 * duration in order. headerLength is the length of the stream header that goes ahead of them.
 */
public final class SegmentIndex {
	public long timescale;
	public long earliestTime;
	public long firstOffset;
	public long headerLength;
	public long[] sizes = new long[0];
	public long[] durations = new long[0];
}
