/*
 * A CoordinatorLayout behavior that lays out its child normally, then records the child's top and
 * left in an OffsetHelper and applies the offsets again. A nonzero pendingOffset is applied as the
 * top offset at the next layout and then cleared.
 */
package app.ui;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior {
	public OffsetHelper offsetHelper;
	public int pendingOffset;

	public ViewOffsetBehavior() {
		this.pendingOffset = 0;
	}

	public final int getTopAndBottomOffset() {
		final OffsetHelper offsetHelper = this.offsetHelper;
		if (offsetHelper != null) {
			return offsetHelper.offsetTop;
		}
		// Before the first layout there is no helper, so the offset reads as 0.
		return 0;
	}

	@Override
	public boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final View view, final int layoutDirection) {
		this.layoutChild(coordinatorLayout, view, layoutDirection);
		// The helper is created once, for the first view laid out, and is reused after that.
		if (this.offsetHelper == null) {
			this.offsetHelper = new OffsetHelper(view);
		}
		final OffsetHelper offsetHelper = this.offsetHelper;
		final View child = offsetHelper.view;
		// The base position is recorded after layoutChild so that offsets are measured from the
		// new layout position.
		offsetHelper.layoutTop = child.getTop();
		offsetHelper.layoutLeft = child.getLeft();
		this.offsetHelper.applyOffsets();
		final int pendingOffset = this.pendingOffset;
		// The pending offset is applied only after applyOffsets, so it starts from the refreshed
		// base position.
		if (pendingOffset != 0) {
			this.offsetHelper.setTopOffset(pendingOffset);
			this.pendingOffset = 0;
		}
		return true;
	}

	public void layoutChild(final CoordinatorLayout coordinatorLayout, final View view, final int layoutDirection) {
		coordinatorLayout.onLayoutChild(view, layoutDirection);
	}

	public ViewOffsetBehavior(int n) {
	}
}
