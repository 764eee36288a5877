/*
 * Runnable that starts one of two panel animations on an AnimatedPanel, chosen by the action code.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.view.View;

public final class AnimationRunnable implements Runnable {
    public final int action;
    public final AnimatedPanel target;

    public AnimationRunnable(AnimatedPanel panel, int action) {
        this.action = action;
        this.target = panel;
    }

    @Override
    public final void run() {
        switch(this.action) {
            case 0: {
                AnimatedPanel panel = this.target;
                AnimatorSet animatorSet = panel.createAnimator(true);
                // Action 0 runs the panel's main animator with listener tag 0.
                animatorSet.addListener(new PanelAnimatorListener(panel, 0));
                animatorSet.start();
                return;
            }
            default: {
                AnimatedPanel panel = this.target;
                View view = panel.panel;
                // Any other action first moves the panel view down by its own height, so the slide
                // animator begins from that offset. It then starts that animator with listener tag
                // 2.
                view.setTranslationY(((float)view.getHeight()));
                AnimatorSet animatorSet = panel.createSlideAnimator(true);
                animatorSet.addListener(new PanelAnimatorListener(panel, 2));
                animatorSet.start();
            }
        }
    }
}
