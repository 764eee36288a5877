/*
 * Gates dismissal on the enabled flag alone, ignoring animation progress, timing, view and
 * parameters.
 */
package app.ui;

import android.view.View;

public final class SwipeDismissGate extends TouchBehavior {
    @Override
    public final boolean canDismiss(float finalAnimatedFraction, long currentPlayTime, View view, TransitionParams params) {
        return enabled;
    }
}
