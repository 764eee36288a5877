package app.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.datepicker.CalendarConstraints;

import java.util.Calendar;

/**
 * Action 0 moves to the previous month, 1 to the next month, and 2 forwards the toolbar's menu
 * item to the window callback.
 */
public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object target;

    public MultiActionClickListener(CalendarFragment fragment, CalendarConstraints constraints, int i) {
        this.action = i;
        this.owner = fragment;
        this.target = constraints;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i;
        switch (this.action) {
            case 0:
                // Previous month
                i = ((LinearLayoutManager) ((CalendarFragment) this.owner).monthsRecycler.getLayoutManager()).findLastVisibleItemPosition() - 1;
                // Below index 0 there is no earlier month, so the click does nothing.
                if (i >= 0) {
                    Calendar calendar = CalendarUtils.copyOf(((CalendarConstraints) this.target).getStartMs());
                    // Calendar field 2 is MONTH. The target is the base calendar plus i months;
                    // for example, a January base with i = 3 gives April.
                    calendar.add(2, i);
                    CalendarFragment fragment = (CalendarFragment) this.owner;
                    fragment.setCurrentMonth(new CalendarMonth(calendar));
                    break;
                } else {
                    return;
                }
            case 1:
                // Next month
                i = ((LinearLayoutManager) ((CalendarFragment) this.owner).monthsRecycler.getLayoutManager()).findFirstVisibleItemPosition() + 1;
                // The bound is the adapter's item count, so the pager never moves past its last
                // month.
                if (i < ((CalendarFragment) this.owner).monthsRecycler.getAdapter().getItemCount()) {
                    Calendar calendar = CalendarUtils.copyOf(((CalendarConstraints) this.target).getStartMs());
                    calendar.add(2, i);
                    ((CalendarFragment) this.owner).setCurrentMonth(new CalendarMonth(calendar));
                    break;
                } else {
                    return;
                }
            default:
                Window.Callback callback = ((ToolbarWrapper) this.owner).windowCallback;
                // Does nothing until a window callback exists and the menu has been prepared.
                if (callback == null || !((ToolbarWrapper) this.owner).menuPrepared) {
                    return;
                } else {
                    callback.onMenuItemSelected(0, (SimpleMenuItem) this.target);
                    break;
                }
        }
    }

    /**
     * Builds a stand-alone menu item that carries the toolbar title. It is delivered with feature
     * id 0 when clicked.
     */
    public MultiActionClickListener(ToolbarWrapper toolbarWrapper) {
        this.action = 2;
        this.owner = toolbarWrapper;
        Context context = toolbarWrapper.toolbar.getContext();
        CharSequence charSequence = toolbarWrapper.title;
        SimpleMenuItem menuItem = new SimpleMenuItem();
        menuItem.numericModifiers = 4096;
        menuItem.alphabeticModifiers = 4096;
        menuItem.iconTintList = null;
        menuItem.iconTintMode = null;
        menuItem.hasIconTint = false;
        menuItem.hasIconTintMode = false;
        menuItem.flags = 16;
        menuItem.context = context;
        menuItem.title = charSequence;
        this.target = menuItem;
    }
}
