package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.search.SearchBar;

/** Lays out a scrolling view below its app bar header and offsets it while the header collapses. */
public abstract class HeaderOffsetBehavior extends OffsetBehaviorBase {
  // largest overlap with the header; 0 turns the overlap off
  public int maxOffset;
  public final Rect childBounds;
  public final Rect anchoredBounds;
  public int overlap;

  public HeaderOffsetBehavior() {
    this.childBounds = new Rect();
    this.anchoredBounds = new Rect();
    this.overlap = 0;
  }

  public final int getOverlapOffset(View dependency) {
    if (this.maxOffset == 0) {
      return 0;
    }
    float factor = 0.0F;
    if (dependency instanceof AppBarLayout) {
      AppBarLayout abl = (AppBarLayout) dependency;
      int totalScrollRange = abl.getTotalScrollRange();
      int preScroll = abl.getDownNestedPreScrollRange();
      LayoutBehavior lp = ((BehaviorLayoutParams) abl.getLayoutParams()).behavior;
      int offsetDelta = (lp instanceof AppBarLayout.BaseBehavior)
          ? ((AppBarLayout.BaseBehavior) lp).y()
          : 0;
      if (preScroll == 0 || totalScrollRange + offsetDelta > preScroll) {
        int delta = totalScrollRange - preScroll;
        if (delta != 0) {
          factor = 1.0F + ((float) offsetDelta / (float) delta);
        }
      }
    }
    return JsonFormatHelper.clamp((int) (factor * this.maxOffset), 0, this.maxOffset);
  }

  @Override
  public final void layoutChild(CoordinatorLayout parent, View view, int layoutDirection) {
    View headerView = AppBarLayout.ScrollingViewBehavior.z(parent.o(view));
    if (headerView != null) {
      BehaviorLayoutParams lp = (BehaviorLayoutParams) view.getLayoutParams();
      int left = parent.getPaddingLeft() + lp.leftMargin;
      int top = headerView.getBottom() + lp.topMargin;
      int right = parent.getWidth() - parent.getPaddingRight() - lp.rightMargin;
      int height = parent.getHeight();
      int maxHeight = headerView.getBottom() + height - parent.getPaddingBottom() - lp.bottomMargin;
      this.childBounds.set(left, top, right, maxHeight);
      WindowInsetsSnapshot insets = parent.getLastWindowInsets();
      if (insets != null && parent.getFitsSystemWindows() && !view.getFitsSystemWindows()) {
        this.childBounds.left = this.childBounds.left + insets.getLeftInset();
        this.childBounds.right = this.childBounds.right - insets.getRightInset();
      }
      int gravity = (lp.gravity == 0) ? 8388659 : lp.gravity;
      android.view.Gravity.apply(gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), this.childBounds, this.anchoredBounds, layoutDirection);
      int overlap = getOverlapOffset(headerView);
      view.layout(this.anchoredBounds.left, this.anchoredBounds.top - overlap, this.anchoredBounds.right, this.anchoredBounds.bottom - overlap);
      this.overlap = this.anchoredBounds.top - headerView.getBottom();
    } else {
      parent.v(view, layoutDirection);
      this.overlap = 0;
    }
  }

  @Override
  public final boolean onMeasureChild(CoordinatorLayout parent, View view, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec) {
    int height = view.getLayoutParams().height;
    if (height != -1 && height != -2) return false;
    View dependency = parent.o(view);
    AppBarLayout header = AppBarLayout.ScrollingViewBehavior.z(dependency);
    if (header == null) return false;
    int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
    if (availableHeight <= 0) {
      availableHeight = parent.getHeight();
    } else {
      WindowInsetsSnapshot insets = parent.getLastWindowInsets();
      if (insets != null && header.getFitsSystemWindows()) {
        availableHeight += insets.getTopInset() + insets.getBottomInset();
      }
    }
    int totalScrollRange = header.getTotalScrollRange() + availableHeight;
    int downNestedPreScrollRange = header.getMeasuredHeight();
    if (this instanceof SearchBar.ScrollingViewBehavior) {
      view.setTranslationY(-downNestedPreScrollRange);
    } else {
      view.setTranslationY(0.0F);
      totalScrollRange -= downNestedPreScrollRange;
    }
    int sizeMode = height == -1 ?
        View.MeasureSpec.EXACTLY :
        View.MeasureSpec.AT_MOST;
    parent.w(parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(totalScrollRange, sizeMode), view);
    return true;
  }

  public HeaderOffsetBehavior(int unused) {
    super(0);
    this.childBounds = new Rect();
    this.anchoredBounds = new Rect();
    this.overlap = 0;
  }
}
