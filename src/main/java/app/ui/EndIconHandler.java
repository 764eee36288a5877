/*
 * Holds one end icon view; FadingIconHandler extends it unchanged.
 */
package app.ui;

import android.view.View;

public class EndIconHandler {
	public View iconView;
}
