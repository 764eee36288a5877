package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;

/** Once the logs sheet closes, new log lines no longer go to its text view. */
public final class LogsSheetDismissListener implements DialogInterface.OnDismissListener {
	public final MainActivity activity;

	public LogsSheetDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.logsSheetText = null;
	}
}
