/*
 * Asks Android's log whether FragmentManager messages at the given level are loggable.
 */
package app.ui;

import android.util.Log;

public final class LogConfig {
	public static boolean isLoggable(final int level) {
		return Log.isLoggable("FragmentManager", level);
	}
}
