/*
 * Abstract model with a public stale flag and an abstract items-changed callback.
 */
package app.ui;

public abstract class MenuModel {
	public boolean visibleItemsStale;

	public abstract void onItemsChanged(boolean structureChanged);
}
