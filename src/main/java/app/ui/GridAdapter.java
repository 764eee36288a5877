/*
 * An abstract RecyclerView adapter that adds no members of its own.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GridAdapter extends RecyclerView.Adapter {
}
