/*
 * Subclasses decide dismissal from a fraction, play time, view and params.
 */
package app.ui;

import android.view.View;

public abstract class TouchBehavior {
	public boolean enabled;

	public abstract boolean canDismiss(float fraction, long playTime, View view, TransitionParams params);
}
