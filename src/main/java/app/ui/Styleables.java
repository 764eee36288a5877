/*
 * Names AppCompat's AppCompatTextView styleable attributes as EMOJI_ATTRS for local use.
 */
package app.ui;

public final class Styleables {
	public static final int[] EMOJI_ATTRS = androidx.appcompat.R.styleable.AppCompatTextView;
}
