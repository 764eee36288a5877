package app.ui;

/** A clip cut from a DASH stream: where in the video its first segment starts, in seconds. */
public final class DashClipResult {
	public double startSeconds;
}
