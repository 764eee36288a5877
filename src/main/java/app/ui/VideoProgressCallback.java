package app.ui;

/** Passes yt-dlp's progress of one part of a video download (0 video, 1 audio) to its TaskHook. */
public final class VideoProgressCallback extends DownloadCallback {
	public final TaskHook hook;

	public VideoProgressCallback(TaskHook hook, int part) {
		super(part);
		this.hook = hook;
	}

	@Override
	protected void onLine(float fraction, String line) {
		hook.onProgress(kind, fraction);
	}
}
