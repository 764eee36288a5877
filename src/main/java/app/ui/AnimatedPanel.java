/*
 * Holds a panel view; subclasses build animator sets that show or hide it.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.view.View;

public abstract class AnimatedPanel {
	public View panel;

	public abstract AnimatorSet createAnimator(boolean show);

	public abstract AnimatorSet createSlideAnimator(boolean show);
}
