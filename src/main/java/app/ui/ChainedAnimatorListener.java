/*
 * Runs one of four end-of-animation actions, and for two of them a start action, chosen by an
 * integer kind; the two Object slots carry whatever that kind casts them to. Kind 0 snaps a drawer
 * shut and resets its scrim, and kind 1 shows a reveal overlay drawable from start to end. Kind 2
 * keeps the animator in a transition's current set until it ends, and every other kind finishes a
 * scale state and dispatches its end. Passing objects of the wrong type fails only when a callback
 * runs.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public final class ChainedAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Values 0, 1 and 2 have their own branches; any other value takes the default branch at end
     * and does nothing at start.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public ChainedAnimatorListener(int kind, Object primary, Object secondary) {
        super();
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 0:
                var drawerLayout = (DrawerLayout) primary;
                NavigationView navigationView = (NavigationView) secondary;
                drawerLayout.closeDrawer(navigationView, false);
                drawerLayout.setScrimColor(0x99000000);
                return;
            case 1:
                var overlayHost = (RevealOverlayHost) primary;
                overlayHost.setCircularRevealOverlayDrawable(null);
                return;
            case 2:
                RunningAnimators runningAnimators = (RunningAnimators) primary;
                AnimatedTransition transition = (AnimatedTransition) secondary;
                runningAnimators.remove(animator);
                transition.currentAnimators.remove(animator);
                return;
            default:
                AnimationState scaleState = (AnimationState) primary;
                View scaleTarget = (View) secondary;
                scaleState.impl.setProgress(1.0f);
                AnimationDispatch.dispatchEnd(scaleTarget);
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (kind != 2) {
            if (kind == 1) {
                var overlayHost = (RevealOverlayHost) primary;
                var overlay = (Drawable) secondary;
                overlayHost.setCircularRevealOverlayDrawable(overlay);
                return;
            }
        } else {
            AnimatedTransition transition = (AnimatedTransition) secondary;
            transition.currentAnimators.add(animator);
            return;
        }
        super.onAnimationStart(animator);
    }

    /**
     * Shortcut for kind 2; the transition lands in secondary and the running set in primary, which
     * matches the casts in both callbacks.
     */
    public ChainedAnimatorListener(AnimatedTransition transition, RunningAnimators runningAnimators) {
        super();
        this.kind = 2;
        this.secondary = transition;
        this.primary = runningAnimators;
    }
}
