package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

/** Kind 0 sets the end icon's alpha, any other kind its scale, from the animated value. */
public class IconUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
	public final Object target;
	public final int kind;

	public IconUpdateHandler(Object target, int kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		View icon = ((EndIconBehavior) target).endIconView;
		float value = (Float) animation.getAnimatedValue();
		if (kind == 0) {
			icon.setAlpha(value);
		} else {
			icon.setScaleX(value);
			icon.setScaleY(value);
		}
	}
}
