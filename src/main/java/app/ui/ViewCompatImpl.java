/*
 * Forwards an insets request straight to the view's own framework method.
 */
package app.ui;

import android.view.View;

public final class ViewCompatImpl {
	public static void requestApplyInsets(final View view) {
		view.requestApplyInsets();
	}
}
