// Stand-in for the Unity Ads SDK entry point (com.unity3d.ads:unity-ads is not served). It serves
// no ads: initialization completes, every load reports NO_FILL and, with nothing loaded, every
// show reports NOT_READY, so no reward is ever granted. Callbacks arrive on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
	public enum UnityAdsInitializationError { INTERNAL_ERROR }

	public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, NO_FILL }

	public enum UnityAdsShowError { NOT_READY, INTERNAL_ERROR }

	public enum UnityAdsShowCompletionState { COMPLETED }

	private static volatile boolean initialized;

	private UnityAds() {
	}

	/** Posts r to the main thread, where the SDK delivers its callbacks. */
	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
		initialized = true;
		if (listener != null) post(listener::onInitializationComplete);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** No ad inventory exists here: the load fails with NO_FILL (INITIALIZE_FAILED before initialize). */
	public static void load(final String placementId, final IUnityAdsLoadListener listener) {
		if (listener == null) return;
		final boolean ready = initialized;
		post(() -> {
			if (ready) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No ad available for placement " + placementId);
			else listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
		});
	}

	/** Nothing is ever loaded, so the placement is never ready to show. */
	public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener) {
		if (listener == null) return;
		post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready"));
	}

	/** Reports a show that failed with an exception. */
	public static void a(IUnityAdsShowListener listener, String placementId, Throwable error) {
		listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INTERNAL_ERROR, String.valueOf(error != null ? error.getMessage() : null));
	}

	/** Reports a load that failed with an exception. */
	public static void c(IUnityAdsLoadListener listener, String placementId, Throwable error) {
		listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INTERNAL_ERROR, String.valueOf(error != null ? error.getMessage() : null));
	}
}
