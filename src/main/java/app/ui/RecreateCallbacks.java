/*
 * Records two lifecycle events of the one watched activity: started is set when it starts, and on
 * destroy the reference is dropped and destroyed is set. The identity checks ignore events from
 * every other activity, and the remaining callbacks do nothing.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Watches one activity while it is recreated; token is the activity token being recreated. */
public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
	public Activity activity;
	public Object token;
	public boolean started;
	public boolean destroyed;

	public RecreateCallbacks(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Activity a, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity a) {
		if (a == activity) started = true;
	}

	@Override
	public void onActivityResumed(Activity a) {
	}

	@Override
	public void onActivityPaused(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
		if (a == activity) {
			// Clearing the reference lets the destroyed activity be garbage collected.
			activity = null;
			destroyed = true;
		}
	}
}
