/*
 * A BaseHolder subclass for a view that adds nothing beyond the base constructor.
 */
package app.ui;

import android.view.View;

public final class RoundedViewHolder extends BaseHolder {
	public RoundedViewHolder(final View view) {
		super(view);
	}
}
