/*
 * Layout parameters for child views that carry a spacing value and an expanded flag in addition to
 * the standard width and height.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class OverlayLayoutParams extends ViewGroup.LayoutParams {
    public int spacing;
    public boolean expanded;

    public OverlayLayoutParams(int w, int h) { super(w, h); }

    public OverlayLayoutParams(Context context, AttributeSet attrs) { super(context, attrs); }

}
