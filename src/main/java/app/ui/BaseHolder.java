/*
 * A RecyclerView view holder base that passes its item view to the superclass.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseHolder extends RecyclerView.ViewHolder {
	public BaseHolder(final View itemView) {
		super(itemView);
	}
}
