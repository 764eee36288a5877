/*
 * Checks whether a RecyclerView pairs a GridAdapter with a GridLayoutManager and casts both; any
 * other adapter or layout manager combination returns without touching the view.
 */
package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridSpanAdjuster extends RecyclerConfigurator {
    @Override
    public final void adjustSpanSizes(RecyclerView rv) {
        if (rv.getAdapter() instanceof GridAdapter
                && rv.getLayoutManager() instanceof GridLayoutManager) {
            GridAdapter adapter = (GridAdapter) rv.getAdapter();
            GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
            throw null;
        }
    }
}
