// Stand-in for the Unity Ads SDK's initialization forwarding (the SDK is not served): each method
// delivers one initialization outcome to its listener.
package com.unity3d.services.core.properties;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.InitializationListener;
import com.unity3d.ads.UnityAds;

public final class SdkProperties {
	private SdkProperties() {
	}

	/** Initialization failed with error and message. */
	public static void a(IUnityAdsInitializationListener listener, UnityAds.UnityAdsInitializationError error, String message) {
		listener.onInitializationFailed(error, message);
	}

	/** Initialization failed with message. */
	public static void b(IUnityAdsInitializationListener listener, String message) {
		listener.onInitializationFailed(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, message);
	}

	/** Internal initialization failed with message. */
	public static void c(InitializationListener listener, String message) {
		listener.onInitializationFailed(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, message);
	}

	/** Internal initialization completed. */
	public static void e(InitializationListener listener) {
		listener.onInitializationComplete();
	}
}
