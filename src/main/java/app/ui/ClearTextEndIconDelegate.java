/*
 * Manages a clear-text end icon for a text field. The icon shows only while the field or the icon
 * has focus and the field holds text, and it animates in and out. setUp must run before
 * animateVisibility, because it builds the show and hide animators that method uses. Text edits
 * and suffix visibility changes both lead to animateVisibility, and which of them acts depends on
 * whether suffix text is set. Attaching an edit text sets the icon's visibility directly, with no
 * animation.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.EditText;

import com.draronia.shortsmaker.R;

public final class ClearTextEndIconDelegate extends EndIconBehavior {
    public ValueAnimator hideAnimator;
    public final TimeInterpolator linearInterpolator;
    public final TimeInterpolator emphasizedInterpolator;
    public final int shortDuration;
    public final int longDuration;
    public final IconClickHandler endIconClickListener;
    public final IconFocusHandler focusChangeListener;
    public EditText editText;
    public AnimatorSet showAnimator;

    /**
     * Both durations resolve the same theme attribute; 100 and 150 ms are used only when the theme
     * leaves it unset. The interpolators likewise fall back to linear and emphasized defaults.
     */
    public ClearTextEndIconDelegate(EndIconLayout endIconLayout) {
        super(endIconLayout);
        this.endIconClickListener = new IconClickHandler(this, 0);
        this.focusChangeListener = new IconFocusHandler(this, 0);
        this.shortDuration = MotionResolver.resolveDuration(endIconLayout.getContext(), R.attr.motionDurationShort3, 100);
        this.longDuration = MotionResolver.resolveDuration(endIconLayout.getContext(), R.attr.motionDurationShort3, 150);
        this.linearInterpolator = MotionResolver.resolveInterpolator(endIconLayout.getContext(), R.attr.motionEasingLinearInterpolator, Interpolators.LINEAR);
        this.emphasizedInterpolator = MotionResolver.resolveInterpolator(endIconLayout.getContext(), R.attr.motionEasingEmphasizedInterpolator, Interpolators.FALLBACK_EMPHASIZED);
    }

    @Override
    public final void afterEditTextChanged() {
        // When suffix text is present, onSuffixVisibilityChanged drives the icon instead, so text
        // edits are ignored here.
        if (this.endLayout.suffixText != null) {
            return;
        }
        animateVisibility(shouldShowClearIcon());
    }

    @Override
    public final int getIconContentDescriptionResId() {
        return R.string.clear_text_end_icon_content_description;
    }

    @Override
    public final int getIconDrawableResId() {
        return R.drawable.mtrl_ic_cancel;
    }

    @Override
    public final View.OnFocusChangeListener getOnEditTextFocusChangeListener() {
        return this.focusChangeListener;
    }

    @Override
    public final View.OnClickListener getOnIconClickListener() {
        return this.endIconClickListener;
    }

    @Override
    public final View.OnFocusChangeListener getOnIconViewFocusChangeListener() {
        return this.focusChangeListener;
    }

    @Override
    public final void onEditTextAttached(EditText editText) {
        this.editText = editText;
        // Sets the starting state at once from the current focus and text, without animating.
        this.textInputLayout.setEndIconVisible(shouldShowClearIcon());
    }

    @Override
    public final void onSuffixVisibilityChanged(boolean visible) {
        // Mirrors afterEditTextChanged: suffix visibility drives the icon only when suffix text is
        // set.
        if (this.endLayout.suffixText == null) {
            return;
        }
        animateVisibility(visible);
    }

    @Override
    public final void setUp() {
        // The show set scales from 0.8 to 1.0 over the longer duration while fading from 0 to 1
        // over the shorter one; the hide animator only fades from 1 to 0.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
        scaleAnimator.setInterpolator(this.emphasizedInterpolator);
        scaleAnimator.setDuration(this.longDuration);
        scaleAnimator.addUpdateListener(new IconUpdateHandler(this, 1));
        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeInAnimator.setInterpolator(this.linearInterpolator);
        fadeInAnimator.setDuration(this.shortDuration);
        fadeInAnimator.addUpdateListener(new IconUpdateHandler(this, 0));
        this.showAnimator = new AnimatorSet();
        this.showAnimator.playTogether(scaleAnimator, fadeInAnimator);
        this.showAnimator.addListener(new IconAnimatorHandler(this, 0));
        ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOutAnimator.setInterpolator(this.linearInterpolator);
        fadeOutAnimator.setDuration(this.shortDuration);
        fadeOutAnimator.addUpdateListener(new IconUpdateHandler(this, 0));
        this.hideAnimator = fadeOutAnimator;
        fadeOutAnimator.addListener(new IconAnimatorHandler(this, 1));
    }

    @Override
    public final void tearDown() {
        View view = this.editText;
        if (view != null) {
            view.post(new DispatchRunnable(this, 4));
        }
    }

    public final void animateVisibility(boolean visible) {
        // Skip the animation when the icon is already in the requested state.
        final boolean alreadyInState = this.endLayout.isEndIconVisible() == visible;
        // A show starts only if the show set is not already running, so repeated show requests
        // leave a running show alone. The hide is cancelled first so the two never overlap. If the
        // icon already shows, end() jumps straight to the final values.
        if (visible && !this.showAnimator.isRunning()) {
            this.hideAnimator.cancel();
            this.showAnimator.start();
            if (alreadyInState) {
                this.showAnimator.end();
                return;
            }
            return;
        }
        if (visible) {
            return;
        }
        // Hiding always restarts the fade-out and cancels any running show. If the icon is already
        // hidden, end() finishes the fade at once.
        this.showAnimator.cancel();
        this.hideAnimator.start();
        if (alreadyInState) {
            this.hideAnimator.end();
        }
    }

    public final boolean shouldShowClearIcon() {
        View view = this.editText;
        // True only when an edit text is attached, that text or the icon view has focus, and the
        // text is non-empty; for example, a focused empty field gives false.
        return (view == null || !(view.hasFocus() || this.endIconView.hasFocus()) || this.editText.getText().length() <= 0) ? false : true;
    }
}
