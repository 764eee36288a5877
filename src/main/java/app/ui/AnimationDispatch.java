/*
 * Offers a static dispatchEnd method that takes a view; its body is empty.
 */
package app.ui;

import android.view.View;

public final class AnimationDispatch {
	public static void dispatchEnd(View view) {
	}
}
