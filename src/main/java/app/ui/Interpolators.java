/*
 * Two shared TimeInterpolator instances, one linear and one linear-out-slow-in.
 */
package app.ui;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public final class Interpolators {
	public static final TimeInterpolator LINEAR = new LinearInterpolator();
	/**
	 * Starts at full speed and eases out toward the end.
	 */
	public static final TimeInterpolator FALLBACK_EMPHASIZED = new LinearOutSlowInInterpolator();
}
