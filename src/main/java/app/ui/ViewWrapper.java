/*
 * Holds one mutable View reference, which stays null until a caller assigns it.
 */
package app.ui;

import android.view.View;

public class ViewWrapper {
	public View view;
}
