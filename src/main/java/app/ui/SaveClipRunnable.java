package app.ui;

import com.draronia.shortsmaker.MainActivity;

/** Saves one clip to the gallery again once the storage permission was answered. */
public final class SaveClipRunnable implements Runnable {
	public final MainActivity activity;
	public final int index;
	public final boolean showToast;

	public SaveClipRunnable(MainActivity activity, int index, boolean showToast) {
		this.activity = activity;
		this.index = index;
		this.showToast = showToast;
	}

	@Override
	public void run() {
		activity.saveClipToGallery(index, showToast);
	}
}
