package app.ui;

import android.view.View;

/** Tag keys MainUiTask 15 writes on views: the time stamp key and the key it clears; View.NO_ID for none. */
public final class ViewTagSettings {
	public final int timeTagKey;
	public final int clearTagKey;

	public ViewTagSettings(int timeTagKey, int clearTagKey) {
		this.timeTagKey = timeTagKey;
		this.clearTagKey = clearTagKey;
	}

	public ViewTagSettings() {
		this(View.NO_ID, View.NO_ID);
	}
}
