package app.ui;

import android.content.DialogInterface;
import android.view.View;

/** What a DialogBuilder puts into its dialog; fields left null are not shown. */
public final class DialogParams {
	public String title;
	public String message;
	public View view;
	public boolean cancelable = true;
	public DialogInterface.OnCancelListener onCancel;
	public String positiveText;
	public DialogInterface.OnClickListener positiveListener;
	public String negativeText;
	public DialogInterface.OnClickListener negativeListener;
	public String neutralText;
	public DialogInterface.OnClickListener neutralListener;
}
