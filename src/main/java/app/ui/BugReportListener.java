package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;

/** Kind 1: "Report bug" on an error dialog sends the error with the logs. */
public final class BugReportListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final String title;
	public final String message;
	public final int kind;

	public BugReportListener(MainActivity activity, String title, String message, int kind) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showBugReport(title, message);
	}
}
