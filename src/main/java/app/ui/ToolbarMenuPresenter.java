/*
 * Menu presenter that lets a Toolbar show one menu item's action view in place of its usual
 * contents. expandItemActionView moves that view into the toolbar and parks the other children in
 * toolbar.G, and collapseItemActionView restores them. menu and expandedItem hold the state these
 * steps share. initForMenu and updateMenuView collapse the expanded item when its menu is replaced
 * or it no longer appears there.
 */
package app.ui;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public final class ToolbarMenuPresenter implements MenuPresenter {
    public MenuBuilder menu;
    /**
     * The item whose action view is currently shown, or null when nothing is expanded.
     */
    public MenuItemImpl expandedItem;
    public final Toolbar toolbar;

    @Override
    public final boolean flagActionItems() {
        return false;
    }

    @Override
    public final int getId() {
        return 0;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
    }

    @Override
    public final void onRestoreInstanceState(Parcelable parcelable) {
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public final boolean onSubMenuSelected(SubMenuImpl subMenu) {
        return false;
    }

    public ToolbarMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Collapses the expanded item against the old menu before switching, so the toolbar's hidden
     * children are restored first.
     */
    @Override
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
        MenuBuilder previousMenu = this.menu;
        if (previousMenu != null) {
            MenuItemImpl item = this.expandedItem;
            if (item != null) {
                previousMenu.collapseItemActionView(item);
            }
        }
        this.menu = menuBuilder;
    }

    /**
     * Compares items by identity. If the expanded item is no longer in the menu, its action view
     * is collapsed; otherwise nothing changes.
     */
    @Override
    public final void updateMenuView(boolean cleared) {
        MenuItemImpl item = this.expandedItem;
        if (item != null) {
            MenuBuilder menuBuilder = this.menu;
            boolean found = false;
            if (menuBuilder != null) {
                int size = menuBuilder.items.size();
                int i = 0;
                while (true) {
                    if (i >= size) {
                        break;
                    }
                    if (this.menu.getItem(i) == this.expandedItem) {
                        found = true;
                        break;
                    }
                    i++;
                }
            }
            if (found) {
                return;
            }
            collapseItemActionView(this.expandedItem);
        }
    }

    /**
     * Always returns true. The action view is added with viewType 2, which marks it as the child
     * to keep during the removal pass below.
     */
    @Override
    public final boolean expandItemActionView(MenuItemImpl menuItemImpl) {
        Toolbar toolbar = this.toolbar;
        toolbar.c();
        ViewParent parent = toolbar.j.getParent();
        // Reattaches toolbar.j to the toolbar when it has been moved under another parent.
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toolbar.j);
            }
            toolbar.addView(toolbar.j);
        }
        View actionView = menuItemImpl.getActionView();
        toolbar.k_3 = actionView;
        this.expandedItem = menuItemImpl;
        ViewParent actionParent = actionView.getParent();
        // Detaches the action view from any other parent first, because a view can have only one
        // parent.
        if (actionParent != toolbar) {
            if (actionParent instanceof ViewGroup) {
                ((ViewGroup) actionParent).removeView(toolbar.k_3);
            }
            ToolbarLayoutParams layoutParams = Toolbar.h();
            layoutParams.gravity = (toolbar.p & 112) | 8388611;
            layoutParams.viewType = 2;
            toolbar.k_3.setLayoutParams(layoutParams);
            toolbar.addView(toolbar.k_3);
        }
        // Walks children from last to first, so each removal leaves the indices still to be
        // visited unchanged. Everything except viewType 2 children and toolbar.c is moved into
        // toolbar.G.
        for (int childCount = toolbar.getChildCount() - 1; childCount >= 0; childCount--) {
            View childAt = toolbar.getChildAt(childCount);
            if (((ToolbarLayoutParams) childAt.getLayoutParams()).viewType != 2 && childAt != toolbar.c) {
                toolbar.removeViewAt(childCount);
                toolbar.G.add(childAt);
            }
        }
        toolbar.requestLayout();
        // Marks the item expanded and tells its menu that items changed, so menu views refresh.
        menuItemImpl.actionViewExpanded = true;
        menuItemImpl.owner.onItemsChanged(false);
        View view = toolbar.k_3;
        if (view instanceof CollapsibleView) {
            ((CollapsibleView) view).onActionViewExpanded();
        }
        toolbar.u();
        return true;
    }

    /**
     * Undoes expandItemActionView and always returns true. The collapse callback runs before the
     * action view is removed.
     */
    @Override
    public final boolean collapseItemActionView(MenuItemImpl menuItemImpl) {
        Toolbar toolbar = this.toolbar;
        View view = toolbar.k_3;
        if (view instanceof CollapsibleView) {
            ((CollapsibleView) view).onActionViewCollapsed();
        }
        toolbar.removeView(toolbar.k_3);
        toolbar.removeView(toolbar.j);
        toolbar.k_3 = null;
        ArrayList hiddenViews = toolbar.G;
        // toolbar.G was filled from the last child back to the first. Re-adding it from its end
        // therefore puts the children back in their original order.
        for (int size = hiddenViews.size() - 1; size >= 0; size--) {
            toolbar.addView((View) hiddenViews.get(size));
        }
        hiddenViews.clear();
        // Clearing expandedItem lets updateMenuView skip its check until the next expansion.
        this.expandedItem = null;
        toolbar.requestLayout();
        menuItemImpl.actionViewExpanded = false;
        menuItemImpl.owner.onItemsChanged(false);
        toolbar.u();
        return true;
    }
}
