/*
 * One click listener class covers three actions chosen by action: stepping a calendar month view
 * back or forward, and sending a toolbar menu item to the window callback. The owner and target
 * fields hold different types per action. For 0 and 1 they are a calendar fragment and its
 * constraints; for 2 they are a toolbar wrapper and a menu item. onClick casts them to match.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.datepicker.CalendarConstraints;

import java.util.Calendar;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object target;

    public MultiActionClickListener(CalendarFragment fragment, CalendarConstraints constraints, int action) {
        this.action = action;
        this.owner = fragment;
        this.target = constraints;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int monthIndex;
        switch (this.action) {
            case 0:
                // Previous month
                monthIndex = ((LinearLayoutManager) ((CalendarFragment) this.owner).monthsRecycler.getLayoutManager()).findLastVisibleItemPosition() - 1;
                // The previous month is the last visible month minus one; at position 0 there is
                // no earlier month, so the click does nothing.
                if (monthIndex >= 0) {
                    Calendar calendar = CalendarUtils.copyOf(((CalendarConstraints) this.target).getStartMs());
                    // The target is the base calendar plus monthIndex months; for example, a
                    // January base with monthIndex = 3 gives April.
                    calendar.add(Calendar.MONTH, monthIndex);
                    ((CalendarFragment) this.owner).setCurrentMonth(new CalendarMonth(calendar));
                    break;
                } else {
                    return;
                }
            case 1:
                // Next month
                monthIndex = ((LinearLayoutManager) ((CalendarFragment) this.owner).monthsRecycler.getLayoutManager()).findFirstVisibleItemPosition() + 1;
                // The next month is the first visible month plus one and must stay below the
                // adapter count. With 12 months and the first visible at 11, the result 12 is out
                // of range, so the click is ignored.
                if (monthIndex < ((CalendarFragment) this.owner).monthsRecycler.getAdapter().getItemCount()) {
                    Calendar calendar = CalendarUtils.copyOf(((CalendarConstraints) this.target).getStartMs());
                    calendar.add(Calendar.MONTH, monthIndex);
                    ((CalendarFragment) this.owner).setCurrentMonth(new CalendarMonth(calendar));
                    break;
                } else {
                    return;
                }
            default:
                Window.Callback callback = ((ToolbarWrapper) this.owner).windowCallback;
                // Dispatches only when a window callback is set and the menu has been prepared.
                if (callback == null || !((ToolbarWrapper) this.owner).menuPrepared) {
                    return;
                } else {
                    callback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (SimpleMenuItem) this.target);
                    break;
                }
        }
    }

    /**
     * Builds the action-2 menu item from the toolbar's context and title, with Ctrl as both the
     * numeric and alphabetic modifier, no icon tint, and flags 16.
     */
    public MultiActionClickListener(ToolbarWrapper toolbarWrapper) {
        this.action = 2;
        this.owner = toolbarWrapper;
        Context context = toolbarWrapper.toolbar.getContext();
        SimpleMenuItem menuItem = new SimpleMenuItem();
        menuItem.numericModifiers = KeyEvent.META_CTRL_ON;
        menuItem.alphabeticModifiers = KeyEvent.META_CTRL_ON;
        menuItem.iconTintList = null;
        menuItem.iconTintMode = null;
        menuItem.hasIconTint = false;
        menuItem.hasIconTintMode = false;
        menuItem.flags = 16;
        menuItem.context = context;
        menuItem.title = toolbarWrapper.title;
        this.target = menuItem;
    }
}
