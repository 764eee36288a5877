/*
 * Lifecycle callbacks that store a weak reference to the most recently created or resumed activity
 * in KliporaApp.currentActivity, and reset it when that activity is destroyed.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.draronia.shortsmaker.KliporaApp;

import java.lang.ref.WeakReference;

/** Keeps KliporaApp.currentActivity pointing at the activity in front (or none). */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		KliporaApp.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Resuming sets the reference again, so going back to an earlier activity makes it current
		// once more.
		KliporaApp.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the current activity clears the reference. Destroying any other activity, such as
		// one behind it, leaves the reference unchanged.
		if (KliporaApp.currentActivity.get() == activity) KliporaApp.currentActivity = new WeakReference<>(null);
	}
}
