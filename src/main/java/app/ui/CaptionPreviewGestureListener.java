/*
 * Puts a caption preview back to its default placement when the user double-taps it, through the
 * GestureDetector this listener is attached to.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.draronia.shortsmaker.captions.CaptionPreviewView;

public final class CaptionPreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final CaptionPreviewView previewView;

    public CaptionPreviewGestureListener(CaptionPreviewView previewView) {
        this.previewView = previewView;
    }

    // Double tap puts the caption back to its default position, size and scale.
    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // The layout object belonging to the view is changed in place, so the view reads the new
        // values when it is notified below.
        CaptionLayout layout = this.previewView.captionLayout;
        layout.centerX = 0.5f;
        layout.centerY = 0.72f;
        layout.width = 0.86f;
        layout.height = 0.15f;
        this.previewView.style.sizeScale = 1f;
        // Haptic feedback is best effort; any failure is swallowed so the reset still completes.
        try { this.previewView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }
        catch (Throwable ignored) {}
        // The view is notified only after every field is set, so the redraw uses the full reset.
        this.previewView.notifyLayoutChanged(true);
        PreviewTarget target = this.previewView.sizeChangeListener;
        // A listener is told the scale is back to 1.
        if (target != null) target.onSizeScaleChanged(1f, true);
        // Returning true marks the double tap as consumed.
        return true;
    }
}
