/*
 * Checks both trimmed API keys before anything is saved; only when both pass are they stored, the
 * onboarding flag set and the main screen opened, with the onboarding activity finished so Back
 * does not return to it.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.OnboardingActivity;

/** Kind 1, onboarding's Next: saves both keys (encrypted), marks onboarding done and opens the main screen. */
public final class PrefsClickListener implements View.OnClickListener {
	public final int kind;
	public final OnboardingActivity activity;
	public final SharedPreferences prefs;

	public PrefsClickListener(int kind, OnboardingActivity activity, SharedPreferences prefs) {
		this.kind = kind;
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onClick(View v) {
		OnboardingActivity act = activity;
		String gemini = act.geminiKeyInput.getText().toString().trim();
		String groq = act.groqKeyInput.getText().toString().trim();
		if (!CaptionSupport.isValidGeminiKey(gemini) || !CaptionSupport.isValidGroqKey(groq)) {
			// On an invalid key nothing is saved or opened; validateKeys is called and the user
			// stays on this screen.
			act.validateKeys();
			return;
		}
		CaptionSupport.saveKeys(act, gemini, groq);
		prefs.edit().putBoolean("is_onboarding_done", true).apply();
		act.startActivity(new Intent(act, MainActivity.class));
		act.finish();
	}
}
