package app.ui;

/**
 * One timed word, in seconds. group is -1 for a spoken word; words sharing a group of 0 or more
 * (one translated line) are shown as one static block.
 */
public class CaptionSegment {
	public String text;
	public double start;
	public double end;
	public int group = -1;
	public boolean sentenceEnd;

	public CaptionSegment(String text, double start, double end) {
		this.text = text;
		this.start = start;
		this.end = end;
	}

	/** A copy with other times, keeping group and sentence end. */
	public CaptionSegment withTimes(double start, double end) {
		CaptionSegment c = new CaptionSegment(text, start, end);
		c.group = group;
		c.sentenceEnd = sentenceEnd;
		return c;
	}

	/** A copy moved by dt seconds. */
	public CaptionSegment shifted(double dt) {
		return withTimes(start + dt, end + dt);
	}
}
