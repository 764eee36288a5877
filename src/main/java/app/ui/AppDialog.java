package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/** A dialog made by DialogBuilder. */
public final class AppDialog {
	public final AlertDialog dialog;

	public AppDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		dialog.setOnShowListener(listener);
	}

	/** One of DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL; null before the dialog is shown. */
	public Button getButton(int which) {
		return dialog.getButton(which);
	}
}
