/*
 * Linear integer interpolation: start 10, end 20 and fraction 0.25 give 10 + round(2.5) = 13.
 */
package app.ui;

public final class AnimationMath {
	public static int interpolate(int start, float fraction, int end) {
		return start + Math.round(fraction * (end - start));
	}
}
