package app.ui;

/**
 * One cue of CaptionSplitter: a caption word (or a whole transcript line when there are no words)
 * with the boundary flags alignCues works out.
 */
public final class Segment {
	public final double start;
	public final double end;
	public String text;
	public boolean lineStart;
	public boolean lineEnd;
	public boolean sentenceStart;
	public boolean sentenceEnd;
	public boolean punctuated;
	public boolean punctuationDense;

	public Segment(double start, double end) {
		this.start = start;
		this.end = end;
	}
}
