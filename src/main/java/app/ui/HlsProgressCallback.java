package app.ui;

/** Passes yt-dlp's progress of an HLS download to a listener, scaled into the first slice of the range. */
public final class HlsProgressCallback extends DownloadCallback {
	public final ProgressListener listener;
	public final float slice;

	public HlsProgressCallback(ProgressListener listener, float slice) {
		super(2);
		this.listener = listener;
		this.slice = slice;
	}

	@Override
	protected void onLine(float fraction, String line) {
		listener.onProgress(line, fraction * slice);
	}
}
