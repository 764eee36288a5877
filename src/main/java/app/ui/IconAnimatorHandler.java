package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Kind 0 shows the end icon when the show animation starts; any other kind hides it when the hide animation ends. */
public class IconAnimatorHandler extends AnimatorListenerAdapter {
	public final Object target;
	public final int kind;

	public IconAnimatorHandler(Object target, int kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (kind == 0) {
			((EndIconBehavior) target).textInputLayout.setEndIconVisible(true);
		}
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (kind != 0) {
			((EndIconBehavior) target).textInputLayout.setEndIconVisible(false);
		}
	}
}
