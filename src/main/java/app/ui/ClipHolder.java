/*
 * One row's views, cached on the holder after a single lookup. Rebinding the row sets these fields
 * again rather than searching the view tree on every bind.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/** A row of the results list (item_clip); ContentAdapter looks its views up. */
public final class ClipHolder extends ItemHolder {
	public ImageView thumbnail;
	public TextView score;
	public TextView duration;
	public TextView title;
	public TextView range;
	public TextView reason;
	public TextView captionState;
	public MaterialButton btnCaptions;
	public MaterialButton btnSave;
	public MaterialButton btnShare;
	public View thumbBox;

	public ClipHolder(View itemView) {
		super(itemView);
	}
}
