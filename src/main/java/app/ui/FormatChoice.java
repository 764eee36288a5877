package app.ui;

/**
 * A stream picked from a route's format list. kind: 1 direct audio-only, 2 HLS audio-only,
 * 3 direct with video, 4 HLS with video. verified: the stream's language is stated, so the
 * language filter had its say.
 */
public class FormatChoice {
	public final int kind;
	public final Object format;
	public boolean verified;

	public FormatChoice(int kind, Object format) {
		this.kind = kind;
		this.format = format;
	}

	/** Lower is better: the kind first, then a verified stream before an unverified one. */
	public int cost() {
		return kind * 2 + (verified ? 0 : 1);
	}
}
