/*
 * Declares the callbacks for a menu item click in action mode and for the end of action mode.
 */
package app.ui;

import android.view.MenuItem;

public interface ActionModeCallback {
    boolean onActionItemClicked(MenuModel menu, MenuItem menuItem);

    void onDestroyActionMode(MenuModel menu);
}
