package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.shortsmaker.R;

/** A row of the history list (item_history): thumbnail (inside its frame), title, meta line, tags, clip count, open button. */
public final class HistoryHolder extends ItemHolder {
	public final ImageView thumbnail;
	public final TextView title;
	public final TextView meta;
	public final TextView tags;
	public final TextView count;
	public final View btnOpen;

	public HistoryHolder(View itemView) {
		super(itemView);
		thumbnail = itemView.findViewById(R.id.ivThumb);
		title = itemView.findViewById(R.id.tvTitle);
		meta = itemView.findViewById(R.id.tvMeta);
		tags = itemView.findViewById(R.id.tvTags);
		count = itemView.findViewById(R.id.tvCount);
		btnOpen = itemView.findViewById(R.id.btnOpen);
	}
}
