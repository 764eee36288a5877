package app.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * A vertical (orientation 1) LinearLayoutManager that lays out the pages of the given ViewPager2.
 */
public final class ViewPager2LayoutManager extends LinearLayoutManager {
    public final ViewPager2 pager;

    public ViewPager2LayoutManager(ViewPager2 viewPager) {
        super(1);
        this.pager = viewPager;
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager
    public final void D0(LayoutState state, int[] extraLayoutSpace) {
        ViewPager2 pager = this.pager;
        int offscreenPageLimit = pager.getOffscreenPageLimit();
        if (offscreenPageLimit == -1) {
            super.D0(state, extraLayoutSpace);
            return;
        }
        // Lay out the off-screen pages on both sides.
        int pageSize = pager.getPageSize() * offscreenPageLimit;
        extraLayoutSpace[1] = pageSize;
        extraLayoutSpace[0] = pageSize;
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public final void V(ViewRecycler recycler, LayoutState state, NodeInfoWrapper info) {
        super.V(recycler, state, info);
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public final void X(ViewRecycler recycler, LayoutState state, View host, NodeInfoWrapper info) {
        int rowIndex;
        int columnIndex = 0;
        ViewPager2 viewPager2 = (ViewPager2) this.pager.v.f;
        if (viewPager2.getOrientation() == 1) {
            rowIndex = LayoutManagerUtils.getPosition(host);
        } else {
            rowIndex = 0;
        }
        if (viewPager2.getOrientation() == 0) {
            columnIndex = LayoutManagerUtils.getPosition(host);
        }
        info.setCollectionItemInfo(ItemInfoCompat.obtain(rowIndex, 1, columnIndex, 1, false, false));
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public final boolean i0(ViewRecycler recycler, LayoutState state, int action, Bundle bundle) {
        return super.i0(recycler, state, action, bundle);
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public final boolean n0(RecyclerView recyclerView, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }
}
