/*
 * The two setters write a button's text and listener into params and return this for chaining.
 * create copies each set part of params into a MaterialAlertDialogBuilder and wraps the built
 * dialog in an AppDialog, and show runs create and then shows the result.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Collects a dialog's texts, view and buttons in params, then builds a Material alert dialog. */
public final class DialogBuilder {
	public final Context context;
	public final DialogParams params = new DialogParams();

	public DialogBuilder(Context context) {
		this.context = context;
	}

	public DialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		params.positiveText = text;
		params.positiveListener = listener;
		return this;
	}

	public DialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		params.negativeText = text;
		params.negativeListener = listener;
		return this;
	}

	public AppDialog create() {
		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
		DialogParams p = params;
		// Null parts are skipped, so a button whose listener was given but whose text is null is
		// left out.
		if (p.title != null) b.setTitle(p.title);
		if (p.message != null) b.setMessage(p.message);
		if (p.view != null) b.setView(p.view);
		if (p.positiveText != null) b.setPositiveButton(p.positiveText, p.positiveListener);
		if (p.negativeText != null) b.setNegativeButton(p.negativeText, p.negativeListener);
		if (p.neutralText != null) b.setNeutralButton(p.neutralText, p.neutralListener);
		// cancelable is always applied, and it starts true in DialogParams unless changed.
		b.setCancelable(p.cancelable);
		if (p.onCancel != null) b.setOnCancelListener(p.onCancel);
		return new AppDialog(b.create());
	}

	/**
	 * Each call builds a new dialog from the params as they are now.
	 */
	public AppDialog show() {
		AppDialog dialog = create();
		dialog.show();
		return dialog;
	}
}
