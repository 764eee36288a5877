/*
 * Passes the unit and line height straight to TextView.setLineHeight(unit, height).
 */
package app.ui;

import android.widget.TextView;

public abstract class TextViewUtils {
    public static void setLineSpacing(TextView textView, int unit, float lineHeight) {
        textView.setLineHeight(unit, lineHeight);
    }
}
