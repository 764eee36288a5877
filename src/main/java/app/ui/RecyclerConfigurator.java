/*
 * An abstract hook that adjusts the span sizes of the given RecyclerView.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerConfigurator {
	public abstract void adjustSpanSizes(RecyclerView recyclerView);
}
