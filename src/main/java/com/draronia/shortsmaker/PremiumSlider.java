/*
 * Draws a rounded track with a violet-to-pink gradient fill up to a white ringed thumb. Touches
 * are turned into values through dispatchValue. dispatchValue snaps the value, may play a haptic
 * tick, redraws, and pushes the value into the CaptionStudioActivity of each listener. The range
 * setters re-snap the current value silently, without notifying listeners. onTouchEvent and onDraw
 * share the same 13dp horizontal inset, so a touch lands exactly under the drawn thumb.
 */
package com.draronia.shortsmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import app.ui.SliderChangeListener;

/**
 * Horizontal slider over valueFrom..valueTo with an optional step. It notifies its
 * SliderChangeListener entries only when the snapped value actually changes.
 */
public class PremiumSlider extends View {

    public float valueFrom = 0f;
    public float valueTo = 1f;
    public float stepSize = 0f;
    /**
     * Holds the output of snapValue after each dispatch or range change; setStepSize alone does
     * not re-snap it.
     */
    public float value = 0f;
    public final ArrayList<SliderChangeListener> listeners = new ArrayList<>();

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final int startColor = 0xFF7C3AED;
    public final int endColor = 0xFFEC4899;
    /**
     * Width for which the gradient shader was built; -1 forces it to be built on the first draw.
     */
    public int lastFillWidth = -1;
    public boolean pressed;

    public PremiumSlider(Context context) {
        super(context);
        initPaints();
    }

    public PremiumSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PremiumSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        trackPaint.setColor(0xFF2A2740);
        thumbPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(0x66000000);
        setFocusable(true);
        setClickable(true);
        setMinimumHeight(dpToPx(40));
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        // Re-snaps into the new range directly, so listeners are not told and no haptic plays.
        value = snapValue(value);
        invalidate();
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        value = snapValue(value);
        invalidate();
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setStepSize(float stepSize) {
        // Negative steps become 0, which turns off stepping.
        this.stepSize = Math.max(0f, stepSize);
    }

    public void setValue(float value) {
        // user is false, so there is no haptic, and listeners refresh their labels without
        // changing the caption style.
        dispatchValue(value, false);
    }

    public float getValue() {
        return value;
    }

    public final void dispatchValue(float next, boolean user) {
        float clamped = snapValue(next);
        // Comparing after snapping means repeated MOVE events inside the same step do nothing.
        if (clamped == value) {
            return;
        }
        value = clamped;
        // A tick plays only for user input, and only on whole-number steps or on reaching either
        // end, so a continuous drag does not vibrate on every tiny change. Any failure of the
        // haptic call is swallowed.
        if (user && (stepSize >= 1f || clamped == valueFrom || clamped == valueTo)) {
            try {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            } catch (Throwable ignored) {
            }
        }
        invalidate();
        for (SliderChangeListener listener : listeners) {
            float current = value;
            CaptionStudioActivity activity = listener.activity;
            // Type 0 drives the caption size scale, any other type an integer setting.
            switch (listener.type) {
                case 0:
                    // The scale is shown as a percentage: 0.85 becomes "85%".
                    activity.sizeValueView.setText(Math.round(100f * current) + "%");
                    // While the activity's updating flag is set, only the label is refreshed and
                    // the style is left alone.
                    if (user && !activity.updating) {
                        activity.previewView.setSizeScale(current);
                        activity.styleConfig.sizeScale = current;
                        // Keeps a copy of the preview's caption layout, taken after the new scale
                        // has been applied.
                        activity.captionLayout = activity.previewView.getCaptionLayout().copy();
                        activity.applyStyle();
                    }
                    break;
                default:
                    // The cast truncates toward zero: 3.0 gives 3.
                    int amount = (int) current;
                    activity.wordsValueView.setText(String.valueOf(amount));
                    if (user && !activity.updating) {
                        activity.styleConfig.wordsPerChunk = amount;
                        activity.applyStyle();
                    }
                    break;
            }
        }
    }

    public final float snapValue(float next) {
        // An empty or inverted range collapses every input to valueFrom.
        if (valueTo <= valueFrom) {
            return valueFrom;
        }
        float clamped = Math.max(valueFrom, Math.min(valueTo, next));
        if (stepSize > 0f) {
            // Steps are counted from valueFrom: with range 0..1 and step 0.25, an input of 0.6
            // gives 2.4 steps, which rounds to 2, so the value is 0.5.
            clamped = valueFrom + Math.round((clamped - valueFrom) / stepSize) * stepSize;
        }
        // Rounding to thousandths strips float noise such as 0.30000001. The last clamp is needed
        // because step rounding can overshoot: with step 0.4 and input 1.0, 2.5 rounds to 3 steps,
        // which is 1.2, clamped back to 1.0.
        clamped = Math.round(clamped * 1000f) / 1000f;
        return Math.max(valueFrom, Math.min(valueTo, clamped));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Same 13dp inset as onDraw. The width is kept at least 1 so the mapping below never
        // divides by zero.
        float touchPadding = dpToPx(13);
        float trackWidth = Math.max(1f, getWidth() - touchPadding * 2f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over a horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // With padding 13 px and a track width of 300 px, a touch at x 163 over range 0..1
                // maps to 150/300, which is 0.5. Touches beyond the track are clamped by
                // snapValue.
                dispatchValue(valueFrom + (event.getX() - touchPadding) * (valueTo - valueFrom) / trackWidth, true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                dispatchValue(valueFrom + (event.getX() - touchPadding) * (valueTo - valueFrom) / trackWidth, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The click is reported only on UP, not on CANCEL, so click listeners and
                    // accessibility see one click per completed gesture.
                    super.performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Accessibility services see it as a SeekBar with a float range and the current value.
        info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, valueFrom, valueTo, value));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int preferred = dpToPx(40);
        int height = View.resolveSize(preferred, heightMeasureSpec);
        // Width is whatever the parent offers; height is never below 40dp, even under an exact
        // smaller spec.
        setMeasuredDimension(width, Math.max(height, preferred));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float inset = dpToPx(13);
        float usable = getWidth() - inset * 2f;
        float centerY = getHeight() / 2f;
        float trackHeight = dpToPx(8);
        rect.set(inset, centerY - trackHeight / 2f, inset + usable, centerY + trackHeight / 2f);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, trackPaint);
        // An empty range puts the thumb at the start, matching snapValue.
        float ratio = valueTo <= valueFrom ? 0f : (value - valueFrom) / (valueTo - valueFrom);
        float thumbX = inset + usable * ratio;
        // The gradient spans the usable track and is rebuilt only when the view width changes.
        if (lastFillWidth != getWidth()) {
            fillPaint.setShader(new LinearGradient(inset, 0f, inset + usable, 0f, startColor, endColor, Shader.TileMode.CLAMP));
            lastFillWidth = getWidth();
        }
        // The fill is at least one track-height long, so its rounded end still shows at the
        // minimum value.
        rect.set(inset, centerY - trackHeight / 2f, Math.max(inset + trackHeight, thumbX), centerY + trackHeight / 2f);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, fillPaint);
        // The pressed state enlarges the thumb and thickens its ring; ACTION_DOWN and ACTION_UP
        // invalidate so this redraws.
        float thumbRadius = dpToPx(pressed ? 12 : 11);
        canvas.drawCircle(thumbX, centerY + dpToPx(1.5f), thumbRadius + dpToPx(0.5f), shadowPaint);
        canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint);
        ringPaint.setColor(startColor);
        ringPaint.setStrokeWidth(dpToPx(pressed ? 4 : 3));
        canvas.drawCircle(thumbX, centerY, thumbRadius - dpToPx(pressed ? 2 : 1.5f), ringPaint);
    }

    public final int dpToPx(float dp) {
        // The result is rounded to whole pixels, so fractional dp such as 1.5 snap to the nearest
        // pixel.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
