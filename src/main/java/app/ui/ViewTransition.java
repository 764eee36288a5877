/*
 * A one-method callback that takes two views and a float fraction.
 */
package app.ui;

import android.view.View;

public interface ViewTransition {
	void apply(View first, View second, float fraction);
}
