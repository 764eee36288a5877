package app.ui;

/**
 * Where a WebM header holds the fields a cut-down copy must change: the segment size (made
 * unknown) and the Cues and SeekHead elements (blanked). Offsets are -1 until found.
 */
public final class EbmlOffsets {
	public long segmentSizeOffset;
	public int segmentSizeLength;
	public long cuesOffset;
	public int cuesHeaderLength;
	public long cuesSize;
	public long seekHeadOffset;
	public int seekHeadHeaderLength;
	public long seekHeadSize;
}
