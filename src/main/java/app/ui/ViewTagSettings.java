package app.ui;

/** Tag keys MainUiTask 15 writes on views: the time stamp key and the key it clears; View.NO_ID for none. */
public final class ViewTagSettings {
	public final int timeTagKey;
	public final int clearTagKey;

	public ViewTagSettings(int timeTagKey, int clearTagKey) {
		this.timeTagKey = timeTagKey;
		this.clearTagKey = clearTagKey;
	}
}
