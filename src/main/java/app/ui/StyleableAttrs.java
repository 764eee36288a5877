/*
 * Exposes AppCompat's AppCompatTheme styleable attribute array under a local name.
 */
package app.ui;

public final class StyleableAttrs {
	public static final int[] appCompatTheme = androidx.appcompat.R.styleable.AppCompatTheme;
}
