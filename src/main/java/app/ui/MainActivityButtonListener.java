/*
 * Routes a logs-sheet button click by the kind fixed at construction: kind 1 copies the log and
 * confirms with a toast, kind 2 shares device info followed by the log through a chooser, and any
 * other kind opens the bug report with the activity's current error title and message.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.draronia.shortsmaker.MainActivity;

/** Buttons of the logs sheet: 1 copies the log, 2 shares it, 3 sends it as a bug report. */
public final class MainActivityButtonListener implements View.OnClickListener {
	public final MainActivity activity;
	public final int kind;

	public MainActivityButtonListener(MainActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		MainActivity act = activity;
		switch (kind) {
			case 1:
				act.copyToClipboard("Klipora logs", AppLog.getLogText());
				act.showToast("Logs copied");
				return;
			case 2:
				try {
					Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
							.putExtra(Intent.EXTRA_SUBJECT, "Klipora logs")
							.putExtra(Intent.EXTRA_TEXT, act.buildDeviceInfo() + "\n" + AppLog.getLogText());
					act.startActivity(Intent.createChooser(send, "Share logs"));
				} catch (Exception e) {
					// A failure to start the chooser becomes a toast instead of escaping the click
					// handler.
					act.showToast("Share failed: " + e.getMessage());
				}
				return;
			default:
				act.showBugReport(act.errorTitle, act.errorMessage);
		}
	}
}
