/*
 * Animation listener that, when an animation ends, posts an AnimationAction built from itself to
 * the parent view's queue. The action therefore runs on a later pass of the UI thread, not inside
 * the end callback. Start and repeat events post nothing.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.Objects;

public final class ViewAnimationListener implements Animation.AnimationListener {
    public final AnimationRequest request;
    public final ViewGroup parent;
    public final View view;
    public final AnimationCallback listener;

    public ViewAnimationListener(AnimationRequest request, ViewGroup parent, View view, AnimationCallback listener) {
        this.request = request;
        this.parent = parent;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        if (LogConfig.isLoggable(Log.VERBOSE)) Objects.toString(request);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        parent.post(new AnimationAction(this, 6));
        if (LogConfig.isLoggable(Log.VERBOSE)) Objects.toString(request);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
