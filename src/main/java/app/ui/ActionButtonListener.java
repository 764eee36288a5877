package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.draronia.shortsmaker.MainActivity;

/**
 * "Open settings" of the background dialogs: 0 opens the app's info page (OPPO family), 1 the
 * battery settings; then the job goes on.
 */
public final class ActionButtonListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final Runnable next;
	public final int kind;

	public ActionButtonListener(MainActivity activity, Runnable next, int kind) {
		this.activity = activity;
		this.next = next;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (kind == 0) {
			try {
				activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + activity.getPackageName())));
			} catch (Exception e) {
				activity.showToast("Open Settings › Apps › Klipora › Battery usage › Allow background activity");
			}
		} else {
			activity.openBatterySettings();
		}
		next.run();
	}
}
