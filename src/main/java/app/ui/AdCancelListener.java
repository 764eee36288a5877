package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;

/** The ad loading dialog closed by Back or an outside tap: the reward request is dropped. */
public final class AdCancelListener implements DialogInterface.OnCancelListener {
	public final MainActivity activity;

	public AdCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.pendingAdAction = null;
		activity.uiHandler.removeCallbacks(activity.adTimeoutTask);
	}
}
