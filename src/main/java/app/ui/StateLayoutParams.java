/*
 * Layout params that add a mutable stateInfo slot to BaseLayoutParams. Each constructor only
 * forwards to the matching parent constructor, whether copying other params, taking a width and
 * height, or reading XML attributes.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class StateLayoutParams extends BaseLayoutParams {
    public StateInfo stateInfo;

    public StateLayoutParams(final ViewGroup.LayoutParams source) {
        super(source);
    }

    public StateLayoutParams(final ViewGroup.MarginLayoutParams source) {
        super(source);
    }

    public StateLayoutParams(final int w, final int h) {
        super(w, h);
    }

    public StateLayoutParams(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
