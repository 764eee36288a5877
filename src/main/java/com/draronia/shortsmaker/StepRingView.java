/*
 * Draws a circular step indicator in one of three states: idle shows a dark disk with a grey ring,
 * processing adds a clockwise arc from the top sized by shownFraction, and done shows a filled
 * green disk. Progress moves through animateTo, whose ValueAnimator reports to RingUpdateListener
 * type 0. Entering the done state also starts a pop animator with RingUpdateListener type 1. While
 * simulating is set, onDraw computes a time-based fraction itself and keeps scheduling frames.
 * Detaching cancels the running animator and jumps to the target.
 */
package com.draronia.shortsmaker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.ui.RingUpdateListener;

public class StepRingView extends View {
    public static final int DEFAULT_STATE = 0;
    public static final int PROCESSING_STATE = 1;
    public static final int DONE_STATE = 2;

    public final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    public int state = StepRingView.DEFAULT_STATE;
    public float shownFraction = 0f;
    /**
     * shownFraction is what is drawn; targetFraction is the latest value requested, which an
     * animation may still be moving toward.
     */
    public float targetFraction = 0f;
    public ValueAnimator animator;
    public long progressStartTime;
    /**
     * Multiplier for the radius of the done disk, where 1 is full size.
     */
    public float scale = 1f;
    public boolean simulating;
    /**
     * Time constant for the simulated curve in seconds; onDraw treats values below 1 as 1.
     */
    public double tauSeconds = 30.0;

    public StepRingView(Context context) {
        this(context, null);
    }

    public StepRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(2.5f * density);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2.5f * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF7C5CFF);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(0xFF22C55E);
    }

    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        int oldState = this.state;
        this.state = state;
        if (state == StepRingView.DONE_STATE) {
            // The ring fills to full in 220 ms, whether the previous state was idle or processing.
            animateTo(220, 1f);
            // The pop runs only on a real transition and only when attached, since a detached view
            // has nothing to show.
            if (oldState != StepRingView.DONE_STATE && isAttachedToWindow()) {
                ValueAnimator pop = ValueAnimator.ofFloat(0.6f, 1f);
                pop.setDuration(260);
                pop.setInterpolator(new DecelerateInterpolator());
                pop.addUpdateListener(new RingUpdateListener(this, 1));
                pop.start();
            }
        } else if (state == StepRingView.DEFAULT_STATE) {
            // Returning to idle cancels any fill and zeroes both fractions, so the next processing
            // pass starts from the top.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            targetFraction = 0f;
            shownFraction = 0f;
            simulating = false;
        }
        invalidate();
    }

    public void setProgress(double fraction) {
        simulating = false;
        // Input is clamped to 0..1. A call also ends simulated progress.
        float value = (float) Math.max(0.0, Math.min(1.0, fraction));
        // Small backward steps are ignored to avoid jitter: with a target of 0.50, an input of
        // 0.49 is dropped but 0.45 animates back.
        if (value < targetFraction - 0.001f && targetFraction - value < 0.02f) {
            return;
        }
        animateTo(450, value);
    }

    public final void animateTo(long duration, float value) {
        targetFraction = value;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // With no window, nothing animates, so the value is applied at once.
        if (!isAttachedToWindow()) {
            shownFraction = value;
            invalidate();
            return;
        }
        // Starts from shownFraction, so an interrupted animation continues from where it was drawn
        // rather than jumping.
        animator = ValueAnimator.ofFloat(shownFraction, value);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new RingUpdateListener(this, 0));
        animator.start();
    }

    public int getState() {
        return state;
    }

    public float getShownFraction() {
        return shownFraction;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float stroke = progressPaint.getStrokeWidth();
        // Keeps the stroke inside the view: a 48 px view with a 5 px stroke gives 24 - 2.5 - 0.5 =
        // 21 px.
        float radius = Math.min(width, height) / 2f - stroke / 2f - 0.5f;
        float cx = width / 2f;
        float cy = height / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (state == StepRingView.DONE_STATE) {
            // The done disk also covers the stroke width, then is scaled by the pop.
            canvas.drawCircle(cx, cy, (radius + stroke / 2f) * scale, centerPaint);
            return;
        }
        // centerPaint is shared, so it is switched to the dark fill here and restored to green for
        // the done branch.
        centerPaint.setColor(0xFF1C1C28);
        canvas.drawCircle(cx, cy, radius, centerPaint);
        centerPaint.setColor(0xFF22C55E);
        int baseColor = state == StepRingView.PROCESSING_STATE ? 0xFF33294F : 0xFF2A2A3B;
        basePaint.setColor(baseColor);
        canvas.drawCircle(cx, cy, radius, basePaint);
        if (state != StepRingView.PROCESSING_STATE) {
            return;
        }
        float fraction = shownFraction;
        if (simulating) {
            // Simulated progress easing towards 95% over time, never moving backwards.
            double elapsed = (System.currentTimeMillis() - progressStartTime) / 1000.0;
            // With tau 30 s and 30 s elapsed, 0.95 × (1 − e^−1.6) is about 0.758.
            fraction = (float) Math.min(0.95, 0.95 * (1.0 - Math.exp(-1.6 * (Math.max(0.0, elapsed) / Math.max(1.0, tauSeconds)))));
            fraction = Math.max(shownFraction, fraction);
            shownFraction = fraction;
            // Schedules another frame, so the simulated arc keeps growing while simulating stays
            // set.
            postInvalidateOnAnimation();
        }
        // Below 0.4% only a round-capped dot is drawn at the top, instead of a near-zero arc.
        if (fraction > 0.004f) {
            canvas.drawArc(arcBounds, -90f, fraction * 360f, false, progressPaint);
        } else {
            canvas.drawPoint(cx, cy - radius, progressPaint);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // shownFraction jumps to the target so that, if the view is attached again, it shows where
        // the animation was heading.
        if (animator != null) {
            animator.cancel();
            animator = null;
            shownFraction = targetFraction;
        }
        super.onDetachedFromWindow();
    }
}
