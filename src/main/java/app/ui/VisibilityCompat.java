package app.ui;

import android.view.View;

public abstract class VisibilityCompat {
	/**
	 * View.setTransitionVisibility is public platform API from API level 29.
	 */
	public static void setTransitionVisibilityCompat(final View view, final int visibility) {
		view.setTransitionVisibility(visibility);
	}
}
