package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;

/**
 * 1: emails the crash report (value is its text); 2: watches an ad for a caption credit, then runs
 * the action; 3: watches an ad, then runs the action.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final Object value;
	public final int kind;

	public RunnableClickListener(MainActivity activity, Object value, int kind) {
		this.activity = activity;
		this.value = value;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 1:
				activity.sendEmail("Klipora - Crash Report", "Hi Klipora Team,\n\nKlipora crashed:\n\n"
						+ activity.buildDeviceInfo() + "\n" + value);
				return;
			case 2:
				activity.requestRewardAd(new MainUiTask(4, activity, value));
				return;
			default:
				activity.requestRewardAd((Runnable) value);
		}
	}
}
