/*
 * Draws a full-width rounded track with a draggable thumb and keeps value in 0..100. onSizeChanged
 * lays out the track at 40% of the height, centred, and places the thumb from value. Dragging
 * moves the thumb by touch deltas, clamps it inside the view and recomputes value from its left
 * edge. Value changes only through a drag or a resize layout.
 */
package com.draronia.shortsmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.WindowListener;

public class WindowSlider extends View {
    public final Paint trackPaint, thumbPaint;
    public final RectF trackRect = new RectF(), thumbRect = new RectF();
    public final float maxValue = 100f, minThumbValue = 10f;
    /**
     * value runs from 0 to maxValue; thumbX is the thumb's left edge in pixels; lastTouchX is the
     * previous x seen during a drag.
     */
    public float value = 0f, thumbX = 0f, lastTouchX = 0f;
    public boolean dragging = false;

    public WindowSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#E2E8F0"));
        trackPaint.setStyle(Paint.Style.FILL);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.parseColor("#4F46E5"));
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    public void setListener(WindowListener l) {}

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(trackRect, trackRect.height() / 2, trackRect.height() / 2, trackPaint);
        canvas.drawRoundRect(thumbRect, 16f, 16f, thumbPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = getWidth(), height = getHeight();
        float trackHeight = height * 0.4f;
        float trackTop = (height - trackHeight) / 2;
        trackRect.set(0, trackTop, width, trackTop + trackHeight);
        // The thumb is 10% of the width but at least 50 px: a width of 1000 gives 100 px, and a
        // width of 300 gives 50 px.
        float thumbWidth = Math.max((minThumbValue / maxValue) * width, 50f);
        // For example, value 50 at width 1000 puts the left edge at 500.
        thumbX = (value / maxValue) * width;
        thumbRect.set(thumbX, 0, thumbX + thumbWidth, height);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float thumbWidth = thumbRect.width();
        float maxX = getWidth();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch inside the thumb's horizontal span starts a drag; other touches
                // fall through to super.
                if (x >= thumbRect.left && x <= thumbRect.right) {
                    dragging = true;
                    lastTouchX = x;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moving by the delta keeps the thumb under the finger wherever it was
                    // grabbed, instead of jumping its edge to the touch.
                    float deltaX = x - lastTouchX;
                    thumbX += deltaX;
                    if (thumbX < 0) {
                        thumbX = 0;
                    }
                    // Keeps the whole thumb inside the view.
                    if (thumbX + thumbWidth > maxX) {
                        thumbX = maxX - thumbWidth;
                    }
                    thumbRect.offsetTo(thumbX, 0);
                    lastTouchX = x;
                    // Value uses the full width, not the width minus the thumb, so at width 1000
                    // with a 100 px thumb the highest reachable value is 90.
                    value = (thumbX / maxX) * maxValue;
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the drag and then fall through to super.
                dragging = false;
                break;
        }
        return super.onTouchEvent(event);
    }
}
