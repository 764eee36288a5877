package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemHolder extends RecyclerView.ViewHolder {
	public ItemHolder(final View itemView) {
		super(itemView);
	}

	/**
	 * False: nothing here asks a layout manager to ignore a holder's view.
	 */
	public boolean shouldIgnore() {
		return false;
	}
}
