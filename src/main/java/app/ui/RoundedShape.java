/*
 * A mutable holder of a shape together with its bounds and corner radius.
 */
package app.ui;

import android.graphics.RectF;

public class RoundedShape {
	public Object shape;
	public RectF bounds;
	public float cornerRadius;
}
