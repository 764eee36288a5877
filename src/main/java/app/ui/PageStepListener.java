package app.ui;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Moves the holder's pager one page from the clicked view's current item. The click is always
 * reported as handled.
 */
public final class PageStepListener implements ViewClickListener {

    public final PagerHolder holder;
    public final int mode;

    public PageStepListener(PagerHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final boolean onStepClick(View view) {
        // Mode 0 steps one page forward, any other mode one page back
        if (mode != 0) {
            int previousItem = ((ViewPager2) view).getCurrentItem() - 1;
            ViewPager2 pager = (ViewPager2) this.holder.pager;
            // The step is taken only while user input is enabled. Either way the click still counts as
            // handled.
            if (pager.isUserInputEnabled()) {
                pager.setCurrentItem(previousItem, true);
            }
            return true;
        }

        int nextItem = ((ViewPager2) view).getCurrentItem() + 1;
        ViewPager2 forwardPager = (ViewPager2) this.holder.pager;
        if (forwardPager.isUserInputEnabled()) {
            forwardPager.setCurrentItem(nextItem, true);
        }
        return true;
    }
}
