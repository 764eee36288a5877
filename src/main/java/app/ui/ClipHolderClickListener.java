/*
 * Routes a clip row's button press to MainActivity using the row's current position. Any kind
 * other than 0 saves the clip, not only 1.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draronia.shortsmaker.MainActivity;

/** Buttons of a clip row: 0 edits its captions, 1 saves it to the gallery. */
public final class ClipHolderClickListener implements View.OnClickListener {
	public final ContentAdapter adapter;
	public final ClipHolder holder;
	public final int kind;

	public ClipHolderClickListener(ContentAdapter adapter, ClipHolder holder, int kind) {
		this.adapter = adapter;
		this.holder = holder;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		// The position is read at click time rather than stored at bind, so it still points at the
		// right clip after rows move.
		int pos = holder.getAdapterPosition();
		// A row that has been removed or is waiting for layout has no position, so the click is
		// dropped.
		if (pos == RecyclerView.NO_POSITION) return;
		// The cast fails if the adapter's host is not a MainActivity.
		MainActivity act = (MainActivity) adapter.host;
		if (kind == 0) {
			act.openCaptionStudio(pos);
		} else {
			act.saveClipToGallery(pos, true);
		}
	}
}
