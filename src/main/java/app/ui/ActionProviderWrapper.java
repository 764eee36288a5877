/*
 * Wraps a platform ActionProvider. When the provider reports a visibility change and a callback is
 * registered, it marks the owning menu's visible-item list as stale and tells the menu that its
 * items changed.
 */
package app.ui;

import android.view.ActionProvider;

public final class ActionProviderWrapper extends ProviderAdapter implements ActionProvider.VisibilityListener {
	public final ActionProvider provider;
	public VisibilityCallback visibilityListener;

	@Override
	public final void onActionProviderVisibilityChanged(final boolean isVisible) {
		final VisibilityCallback listener = this.visibilityListener;
		// If no callback is registered, the visibility change is ignored.
		if (listener != null) {
			final MenuModel menu = ((MenuEntry)listener.item).menu;
			menu.visibleItemsStale = true;
			menu.onItemsChanged(true);
		}
	}

	public ActionProviderWrapper(final MenuItemWrapper wrapper, final ActionProvider provider) {
		this.provider = provider;
	}
}
