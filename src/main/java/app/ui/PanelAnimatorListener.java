/*
 * Animator listener adapter carrying an AnimatedPanel and an int kind; it overrides no callbacks.
 */
package app.ui;

import android.animation.AnimatorListenerAdapter;

public class PanelAnimatorListener extends AnimatorListenerAdapter {
	public final AnimatedPanel panel;
	public final int kind;

	public PanelAnimatorListener(AnimatedPanel panel, int kind) {
		this.panel = panel;
		this.kind = kind;
	}
}
