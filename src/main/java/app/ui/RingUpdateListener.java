package app.ui;

import android.animation.ValueAnimator;

import com.draronia.shortsmaker.StepRingView;

/** Frames of a StepRingView animation: 0 the shown progress, 1 the done disc's pop scale. */
public final class RingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public final StepRingView view;
	public final int kind;

	public RingUpdateListener(StepRingView view, int kind) {
		this.view = view;
		this.kind = kind;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float value = (Float) animation.getAnimatedValue();
		if (kind == 0) {
			view.shownFraction = value;
		} else {
			view.scale = value;
		}
		view.invalidate();
	}
}
