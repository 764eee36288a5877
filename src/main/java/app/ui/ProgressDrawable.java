/*
 * Abstract Drawable subclass adding a public mutable float progress field.
 */
package app.ui;

import android.graphics.drawable.Drawable;

public abstract class ProgressDrawable extends Drawable {
	public float progress;
}
