/*
 * Takes over the positive button's clicks once the dialog is shown, so a failed check returns
 * without dismissing and the dialog stays open.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draronia.shortsmaker.MainActivity;

/**
 * The keys dialog's Save button: it stays open until both keys have the right form, then saves
 * them (encrypted) and closes.
 */
public final class KeysDialogShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
	public final EditText geminiInput;
	public final EditText groqInput;
	public final MainActivity activity;
	public final AppDialog dialog;

	public KeysDialogShowListener(EditText geminiInput, EditText groqInput, MainActivity activity, AppDialog dialog) {
		this.geminiInput = geminiInput;
		this.groqInput = groqInput;
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onShow(DialogInterface d) {
		Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// With no button found, the dialog keeps its own click behaviour.
		if (save != null) save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String gemini = geminiInput.getText().toString().trim();
		String groq = groqInput.getText().toString().trim();
		// Both keys are checked before returning, so each bad field shows its own error at once.
		boolean ok = true;
		if (!CaptionSupport.isValidGeminiKey(gemini)) {
			geminiInput.setError("Gemini keys start with AIza… or AQ.");
			ok = false;
		}
		if (!CaptionSupport.isValidGroqKey(groq)) {
			groqInput.setError("Groq keys start with gsk_…");
			ok = false;
		}
		// Saving comes before updateKeyStatus, so the status shown reflects the new keys.
		if (!ok) return;
		CaptionSupport.saveKeys(activity, gemini, groq);
		activity.updateKeyStatus();
		activity.showToast("Keys saved");
		dialog.dismiss();
	}
}
