package app.ui;

import android.view.ScaleGestureDetector;

import com.draronia.shortsmaker.captions.CaptionPreviewView;

/** Pinch on the caption preview: scales the caption box and its text from the size at the pinch start. */
public final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public final CaptionPreviewView view;

	public ScaleGestureListener(CaptionPreviewView view) {
		this.view = view;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// 3 is the preview's pinch touch mode: moves are left to this listener, and lifting the
		// fingers commits the size.
		view.touchMode = 3;
		view.dragging = true;
		view.captureBaseState();
		view.pinchScale = 1f;
		if (view.getParent() != null) {
			view.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		view.pinchScale *= detector.getScaleFactor();
		view.applyScale(view.baseScale * view.pinchScale, false);
		return true;
	}
}
