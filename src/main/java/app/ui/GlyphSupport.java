/*
 * Static wrapper asking a Paint whether its font can draw the text.
 */
package app.ui;

import android.graphics.Paint;

public abstract class GlyphSupport {
    public static boolean hasGlyph(Paint paint, String text) {
        return paint.hasGlyph(text);
    }
}
