/*
 * Resolves colors and color state lists from theme attributes, and logs when a view's context
 * lacks an AppCompat theme.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeUtils {
    /**
     * Holds one TypedValue per thread so getDisabledColor can reuse it instead of allocating one
     * on every call.
     */
    public static final ThreadLocal typedValueCache = new ThreadLocal();
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE_SET = new int[0];
    /**
     * A single-element attribute array shared by resolveColorStateList and resolveColor. Each call
     * overwrites its only slot before obtaining attributes.
     */
    public static final int[] tempAttrs = new int[1];

    /**
     * Only logs an error when the theme lacks the checked attribute; it never throws. The
     * attribute array is recycled on every path.
     */
    public static void checkAppCompatTheme(View view, Context context) {
        TypedArray attributes = context.obtainStyledAttributes(StyleableAttrs.appCompatTheme);
        try {
            if (attributes.hasValue(117)) {
                return;
            }
            Log.e("ThemeUtils", "View " + view.getClass() + " is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Uses the disabled-state color when the attribute resolves to a stateful list. Otherwise it
     * scales the attribute color's alpha by the theme's disabledAlpha. Example: alpha 255 with
     * disabledAlpha 0.3 gives round(76.5) = 77.
     */
    public static int getDisabledColor(Context context, int attr) {
        ColorStateList colorStateList = resolveColorStateList(context, attr);
        if (colorStateList == null || !colorStateList.isStateful()) {
            ThreadLocal threadLocal = typedValueCache;
            TypedValue typedValue = (TypedValue) threadLocal.get();
            if (typedValue == null) {
                typedValue = new TypedValue();
                threadLocal.set(typedValue);
            }
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            float disabledAlpha = typedValue.getFloat();
            int color = resolveColor(context, attr);
            return ColorHelper.withAlpha(color, Math.round(Color.alpha(color) * disabledAlpha));
        }
        return colorStateList.getColorForState(DISABLED_STATE_SET, colorStateList.getDefaultColor());
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        int[] attrs = tempAttrs;
        attrs[0] = attr;
        TypedArrayWrapper wrapper = TypedArrayWrapper.obtain(context, null, attrs);
        try {
            return wrapper.getColorStateList(0);
        } finally {
            wrapper.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        int[] attrs = tempAttrs;
        attrs[0] = attr;
        TypedArrayWrapper wrapper = TypedArrayWrapper.obtain(context, null, attrs);
        try {
            // An attribute that is missing or has no color resolves to 0.
            return wrapper.typedArray.getColor(0, 0);
        } finally {
            wrapper.recycle();
        }
    }
}
