/*
 * Animation update listener with two modes set by the constructor. Mode 0 turns one animated float
 * into two alpha values for a pair of menu views. Mode 1 hands the animation fraction to a
 * ViewTransition for two views. state holds either the reusable alpha pair or the transition, to
 * match the mode.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    // 0: fades two menu views, 1: drives a ViewTransition.
    public final int type;
    public final View firstView;
    public final View secondView;
    public final Object state;

    public AnimatorUpdateHandler(ActionMenuView firstMenu, ActionMenuView secondMenu) {
        this.type = 0;
        this.firstView = firstMenu;
        this.secondView = secondMenu;
        // Reused on every frame, so updates allocate no new array.
        this.state = new float[2];
    }

    public AnimatorUpdateHandler(ViewTransition transition, View firstView, View secondView) {
        this.type = 1;
        this.state = transition;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override  // android.animation.ValueAnimator$AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch(this.type) {
            case 0: {
                float value = ((Float)animator.getAnimatedValue());
                float[] alphas = (float[])this.state;
                // splitAlpha writes both alphas into the array. Either view may be null and is
                // then skipped.
                CoroutineIntrinsics.splitAlpha(value, alphas);
                View first = this.firstView;
                if(first != null) {
                    first.setAlpha(alphas[0]);
                }
                View second = this.secondView;
                if(second != null) {
                    second.setAlpha(alphas[1]);
                }
                return;
            }
            // Mode 1 passes the animated fraction, not the animated value.
            default: {
                ((ViewTransition)this.state).apply(this.firstView, this.secondView, animator.getAnimatedFraction());
            }
        }
    }
}
