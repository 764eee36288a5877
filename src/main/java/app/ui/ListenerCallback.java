/*
 * Adapts DownloadCallback's onLine to ProgressListener.onProgress.
 */
package app.ui;

/** Passes yt-dlp's progress to a ProgressListener. */
public final class ListenerCallback extends DownloadCallback {
	public final ProgressListener listener;

	public ListenerCallback(ProgressListener listener, int kind) {
		super(kind);
		this.listener = listener;
	}

	@Override
	protected void onLine(float fraction, String line) {
		// The listener takes the line first and the fraction second, the reverse of onLine.
		listener.onProgress(line, fraction);
	}
}
