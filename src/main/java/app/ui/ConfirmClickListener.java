/*
 * A dialog click listener that, on any button, asks the main activity for a reward ad.
 */
package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final int requestCode;
	public final Runnable callback;

	public ConfirmClickListener(MainActivity activity, int requestCode, Runnable callback) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		// The button index is ignored. The ad request gets a DeferredAction that carries the
		// activity, the stored request code, the value 3 and the callback.
		activity.requestRewardAd(new DeferredAction(activity, this.requestCode, 3, this.callback));
	}
}
