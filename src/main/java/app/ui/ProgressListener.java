package app.ui;

import java.util.function.LongConsumer;

/**
 * Receives the progress of a download or upload. The job that starts the work subclasses it;
 * wrappers such as RangeProgressListener rescale and forward it.
 */
public class ProgressListener implements LongConsumer {
	/** detail is a short status text or null; fraction runs from 0 to 1. */
	public void onProgress(String detail, float fraction) {
	}

	/** Bytes of an upload sent so far (UploadBody's progress form), counted from the start. */
	@Override
	public void accept(long sent) {
	}
}
