/*
 * Lets one animator update listener drive several kinds of targets, with the type chosen at
 * construction selecting which cast and update each frame applies. Types 0 to 5 each handle one
 * target class. Any other type, including the 6 set by the second constructor, invalidates the
 * parent of the host's wrapped view. Cases 1 to 5 read the animated value as a Float, so the
 * animator must produce floats or the cast fails.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.ClippableRoundedCornerLayout;

public final class TargetAnimatorListener implements ValueAnimator.AnimatorUpdateListener
{
    public final int type;

    public final Object target;

    public TargetAnimatorListener(Object target, int type)
    {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        switch (this.type)
        {
        case 0:
            DrawerLayout drawerLayout = (DrawerLayout) this.target;
            // Uses the animated fraction rather than the animated value, passing it with
            // DrawerScrim.START_VALUE and 0 to AnimationMath.interpolate, and applies the result
            // as the alpha of the fixed scrim colour.
            drawerLayout.setScrimColor(ColorHelper.applyAlpha(-1728053248, AnimationMath.interpolate(DrawerScrim.START_VALUE, animation.getAnimatedFraction(), 0)));
            return;

        case 1:
            EndIconHandler handler = (FadingIconHandler) this.target;
            float iconAlpha = (Float) animation.getAnimatedValue();
            handler.iconView.setAlpha(iconAlpha);
            return;

        case 2:
            FadingOverlay overlay = (FadingOverlay) this.target;
            float fade = (Float) animation.getAnimatedValue();
            // Maps the fade onto paint alpha and truncates, so 0.5 gives 127.
            overlay.paint.setAlpha((int) (255.0f * fade));
            overlay.fadeProgress = fade;
            return;

        case 3:
            ClippableRoundedCornerLayout clippableRoundedCornerLayout = (ClippableRoundedCornerLayout) this.target;
            float cornerRadius = (Float) animation.getAnimatedValue();
            // Keeps the layout's current bounds and changes only the corner radius.
            clippableRoundedCornerLayout.updateClipBoundsAndCornerRadius(clippableRoundedCornerLayout.getLeft(), clippableRoundedCornerLayout.getTop(), clippableRoundedCornerLayout.getRight(), clippableRoundedCornerLayout.getBottom(), cornerRadius);
            return;

        case 4:
            ProgressDrawable progressDrawable = (ProgressDrawable) this.target;
            float progress = (Float) animation.getAnimatedValue();
            // Skips invalidation when the value is unchanged, so frames that repeat a value cause
            // no redraw.
            if (progressDrawable.progress != progress)
            {
                progressDrawable.progress = progress;
                progressDrawable.invalidateSelf();
                return;
            }
            return;

        case 5:
            ((FloatTarget) this.target).setValue((Float) animation.getAnimatedValue());
            return;

        default:
            ((View) ((ViewWrapper) ((AnimationHost) this.target).owner).view.getParent()).invalidate();
            return;
        }
    }

    public TargetAnimatorListener(AnimationHost target, View view)
    {
        this.type = 6;
        this.target = target;
    }
}
