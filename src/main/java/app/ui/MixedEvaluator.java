/*
 * Type evaluator with two modes: mode 0 interpolates floats and snaps small results to zero, and
 * mode 1 interpolates rectangles edge by edge.
 */
package app.ui;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;
import android.graphics.Rect;

public final class MixedEvaluator implements TypeEvaluator {
    // 0: float values through a FloatEvaluator, 1: rects into a reused Rect.
    public final int type;
    /**
     * In mode 1 this holds the output Rect, which every call returns.
     */
    public Object target;

    public MixedEvaluator() {
        this.type = 0;
    }

    public MixedEvaluator(Rect rect) {
        this.type = 1;
        this.target = rect;
    }

    @Override  // android.animation.TypeEvaluator
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        switch(this.type) {
            case 0: {
                float value = ((FloatEvaluator)this.target).evaluate(fraction, ((Float)startValue), ((Float)endValue)).floatValue();
                // Results under 0.1 come back as exactly 0, so 0.08 becomes 0.0.
                if(value < 0.1f) {
                    return 0.0f;
                }
                return value;
            }
            default: {
                int startLeft = ((Rect)startValue).left;
                // Each edge moves by fraction times its distance, truncated toward zero by the int
                // cast. For example, left going from 100 to 0 at fraction 0.255 gives 100 +
                // (int)(-25.5) = 75.
                int left = startLeft + ((int)(fraction * ((float)(((Rect)endValue).left - startLeft))));
                int startTop = ((Rect)startValue).top;
                int top = startTop + ((int)(fraction * ((float)(((Rect)endValue).top - startTop))));
                int startRight = ((Rect)startValue).right;
                int right = startRight + ((int)(fraction * ((float)(((Rect)endValue).right - startRight))));
                int startBottom = ((Rect)startValue).bottom;
                int bottom = startBottom + ((int)(fraction * ((float)(((Rect)endValue).bottom - startBottom))));
                Rect rect = (Rect)this.target;
                // The same Rect is overwritten on each call, so a caller that keeps a result must
                // copy it before the next evaluation.
                rect.set(left, top, right, bottom);
                return rect;
            }
        }
    }
}
