package app.ui;

import android.view.MotionEvent;
import android.view.View;

/** Kind 0: a pressed button shrinks a little and springs back on release; the touch still reaches the view. */
public final class TouchFeedbackListener implements View.OnTouchListener {
	public final int kind;

	public TouchFeedbackListener(int kind) {
		this.kind = kind;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
				break;
			default:
				break;
		}
		return false;
	}
}
