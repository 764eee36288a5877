/*
 * First-run screen that collects the Gemini and Groq API keys. onCreate runs AppBootstrap before
 * super, closes if ColorStateListCache.isLaunchAllowed refuses, and skips to MainActivity when
 * onboarding is flagged done and both stored keys pass validation. Otherwise it pre-fills the
 * inputs, wires the key-link buttons, and revalidates on every text change. validateKeys drives
 * the badges, the hint and the Next button. The click on Next is handled by PrefsClickListener
 * with the shared AppConfig preferences.
 */
package com.draronia.shortsmaker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.ui.AppBootstrap;
import app.ui.AppContext;
import app.ui.AtomicHelper;
import app.ui.CaptionSupport;
import app.ui.ColorStateListCache;
import app.ui.DrawableCache;
import app.ui.LinkClickListener;
import app.ui.PrefsClickListener;

public class OnboardingActivity extends AppContext {
    public static final int defaultMode = 0;
    public EditText geminiKeyInput;
    public EditText groqKeyInput;
    public TextView geminiBadge;
    public TextView groqBadge;
    public TextView hintView;
    public ExtendedFloatingActionButton nextButton;
    public MaterialButton geminiKeyButton;
    public MaterialButton groqKeyButton;

    /**
     * The new-task flag launches the viewer in its own task. Any exception from parsing or
     * launching ends in a toast instead of a crash.
     */
    public final void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open browser", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each key is trimmed and then shown in one of three states: empty (amber "Required"), valid,
     * or invalid with the expected prefix.
     */
    public final void validateKeys() {
        String geminiKey = geminiKeyInput.getText().toString().trim();
        String groqKey = groqKeyInput.getText().toString().trim();
        boolean geminiValid = CaptionSupport.isValidGeminiKey(geminiKey);
        boolean groqValid = CaptionSupport.isValidGroqKey(groqKey);

        // Badges and the hint are null-checked, but nextButton is not, so the layout must contain
        // it.
        if (geminiBadge != null) {
            if (geminiKey.isEmpty()) {
                geminiBadge.setText("Required");
                geminiBadge.setTextColor(Color.parseColor("#F59E0B"));
            } else if (geminiValid) {
                geminiBadge.setText("✓ Valid");
                geminiBadge.setTextColor(Color.parseColor("#22C55E"));
            } else {
                geminiBadge.setText("Starts with AIza… or AQ.");
                geminiBadge.setTextColor(Color.parseColor("#F43F5E"));
            }
        }
        if (groqBadge != null) {
            if (groqKey.isEmpty()) {
                groqBadge.setText("Required");
                groqBadge.setTextColor(Color.parseColor("#F59E0B"));
            } else if (groqValid) {
                groqBadge.setText("✓ Valid");
                groqBadge.setTextColor(Color.parseColor("#22C55E"));
            } else {
                groqBadge.setText("Starts with gsk_…");
                groqBadge.setTextColor(Color.parseColor("#F43F5E"));
            }
        }

        // Both keys must be valid. Otherwise Next is disabled and dimmed to 35% opacity.
        boolean ready = geminiValid && groqValid;
        nextButton.setEnabled(ready);
        nextButton.setAlpha(ready ? 1.00f : 0.35f);
        if (hintView != null) {
            if (ready) {
                hintView.setText("✓ Both keys look good. Tap Next.");
                hintView.setTextColor(Color.parseColor("#22C55E"));
            } else {
                hintView.setText("Add your Gemini and Groq keys to start");
                hintView.setTextColor(Color.parseColor("#9B9BB0"));
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(CaptionSupport.withScaledDensity(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it happens before any activity setup.
        AppBootstrap.run();
        super.onCreate(savedInstanceState);
        if(!ColorStateListCache.isLaunchAllowed(this)){
            finish();
            return;
        }

        SharedPreferences config = getSharedPreferences("AppConfig", MODE_PRIVATE);
        String geminiKey = CaptionSupport.getGeminiKey(this);
        String groqKey = CaptionSupport.getGroqKey(this);
        // All three must hold. A stored key that now fails validation sends the user back through
        // onboarding even when the done flag is set.
        boolean keysValid = config.getBoolean("is_onboarding_done", false)
                && CaptionSupport.isValidGeminiKey(geminiKey)
                && CaptionSupport.isValidGroqKey(groqKey);

        if (keysValid) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_onboarding);
            DrawableCache.applyWindowStyle(this);
            AtomicHelper.applyTo(this);
            nextButton = findViewById(R.id.btnNext);

            geminiKeyInput = findViewById(R.id.etGeminiKey);
            groqKeyInput = findViewById(R.id.etGroqKey);
            geminiBadge = findViewById(R.id.tvGeminiValidBadge);
            groqBadge = findViewById(R.id.tvGroqValidBadge);
            hintView = findViewById(R.id.tvOnboardHint);
            geminiKeyButton = findViewById(R.id.btnGetGeminiKeyOnboard);
            groqKeyButton = findViewById(R.id.btnGetGroqKeyOnboard);
            // Calls isEmpty on the stored keys, so getGeminiKey and getGroqKey must not return
            // null here.
            if (!geminiKey.isEmpty()) {
                geminiKeyInput.setText(geminiKey);
            }
            if (!groqKey.isEmpty()) {
                groqKeyInput.setText(groqKey);
            }

            if (geminiKeyButton != null) geminiKeyButton.setOnClickListener(new LinkClickListener(this, 0));
            if (groqKeyButton != null) groqKeyButton.setOnClickListener(new LinkClickListener(this, 1));

            // Validates once before the watcher is attached. The setText calls above therefore
            // trigger no callback, and the badges still reflect the pre-filled values.
            validateKeys();

            // One watcher serves both inputs, and only afterTextChanged acts, revalidating both
            // keys together.
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) { validateKeys(); }
            };
            geminiKeyInput.addTextChangedListener(watcher);
            groqKeyInput.addTextChangedListener(watcher);

            nextButton.setOnClickListener(new PrefsClickListener(1, this, config));
        }
    }
}
