package app.ui;

import android.content.Context;

/** Start-up work that needs the app context (TaskRunnable 4 loads the emoji font with it). */
public final class AppInitializer {
	public final Context context;

	public AppInitializer(Context context) {
		this.context = context;
	}
}
