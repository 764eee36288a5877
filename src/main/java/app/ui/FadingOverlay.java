/*
 * Holds a Paint and a fade progress, with no methods of its own.
 */
package app.ui;

import android.graphics.Paint;

public class FadingOverlay {
	public Paint paint;
	public float fadeProgress;
}
