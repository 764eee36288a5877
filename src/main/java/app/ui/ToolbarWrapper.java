package app.ui;

import android.view.Window;

import androidx.appcompat.widget.Toolbar;

/** A toolbar whose navigation (home) click goes to the window callback as its title's menu item. */
public final class ToolbarWrapper {
	public final Toolbar toolbar;
	public final CharSequence title;
	public Window.Callback windowCallback;
	/** Set once the window's options menu is prepared; until then home clicks are dropped. */
	public boolean menuPrepared;

	public ToolbarWrapper(Toolbar toolbar, Window.Callback windowCallback) {
		this.toolbar = toolbar;
		this.title = toolbar.getTitle();
		this.windowCallback = windowCallback;
		toolbar.setNavigationOnClickListener(new MultiActionClickListener(this));
	}
}
