/*
 * Handles a long press on a history row by showing that project's menu, anchored to the row
 * holder's view.
 */
package app.ui;

import android.view.View;

import com.draronia.shortsmaker.MainActivity;

/** A long press on a history row opens the project's menu. */
public final class ProjectLongClickListener implements View.OnLongClickListener {
	public final ContentAdapter adapter;
	public final HistoryHolder holder;
	public final VideoProject project;

	public ProjectLongClickListener(ContentAdapter adapter, HistoryHolder holder, VideoProject project) {
		this.adapter = adapter;
		this.holder = holder;
		this.project = project;
	}

	@Override
	public boolean onLongClick(View v) {
		MainActivity.showProjectMenu((MainActivity) adapter.host, holder.itemView, project);
		// Returning true consumes the long press, so the row's click listener does not also fire.
		return true;
	}
}
