package app.ui;

import android.content.DialogInterface;

/** "Later" of the background dialogs (0 OPPO family, 1 battery): the job goes on without the change. */
public final class ActionCancelListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Runnable next;

	public ActionCancelListener(int kind, Runnable next) {
		this.kind = kind;
		this.next = next;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		next.run();
	}
}
