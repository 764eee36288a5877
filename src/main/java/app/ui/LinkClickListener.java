package app.ui;

import android.view.View;

import com.draronia.shortsmaker.OnboardingActivity;

/** Onboarding's "get a key" buttons: 0 opens Google AI Studio's key page, 1 Groq's. */
public final class LinkClickListener implements View.OnClickListener {
	public final OnboardingActivity activity;
	public final int kind;

	public LinkClickListener(OnboardingActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		activity.openUrl(kind == 0 ? "https://aistudio.google.com/app/apikey" : "https://console.groq.com/keys");
	}
}
