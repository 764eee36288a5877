package app.ui;

/** What the preview shows of a video before any download. */
public final class VideoInfo {
	public String title;
	public int durationSec;
	public String thumbnailUrl;
}
