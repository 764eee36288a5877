package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Timers of LongPressTouchListener: 0 (tap timeout) stops the parent from taking the gesture;
 * 1 (long press) hands the gesture to the popup.
 */
public final class PressRunnable implements Runnable {
	public final LongPressTouchListener listener;
	public final int kind;

	public PressRunnable(LongPressTouchListener listener, int kind) {
		this.listener = listener;
		this.kind = kind;
	}

	@Override
	public void run() {
		View view = listener.view;
		if (kind == 0) {
			ViewParent parent = view.getParent();
			if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
			return;
		}
		listener.cancelPendingCallbacks();
		if (!view.isEnabled() || view.isLongClickable()) return;
		if (!listener.onForwardPress()) return;
		ViewParent parent = view.getParent();
		if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
		// The view drops its own pressed state; the popup takes the gesture from here.
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
		view.onTouchEvent(cancel);
		cancel.recycle();
		listener.handlingTouch = true;
	}
}
