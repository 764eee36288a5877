package app.ui;

/**
 * Forwards the progress of a range download. A muxed download gets 95 % of the range, the rest
 * being the audio extraction that follows it.
 */
public final class RangeProgressListener extends ProgressListener {
	public final ProgressListener target;
	public final boolean muxed;

	public RangeProgressListener(ProgressListener target, boolean muxed) {
		this.target = target;
		this.muxed = muxed;
	}

	@Override
	public void onProgress(String detail, float fraction) {
		target.onProgress(detail, muxed ? fraction * 0.95f : fraction);
	}
}
