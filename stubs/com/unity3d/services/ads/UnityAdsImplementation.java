// Stand-in for the Unity Ads SDK's load forwarding (the SDK is not served); as in UnityAds, no ad
// ever fills.
package com.unity3d.services.ads;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.core.domain.InternalLoadListener;

public final class UnityAdsImplementation {
	private UnityAdsImplementation() {
	}

	/** Ends an internal load: no ad is available. */
	public static void a(InternalLoadListener listener) {
		listener.onLoadFailed(UnityAds.UnityAdsLoadError.NO_FILL, "No ad available");
	}

	/** Forwards a load result for placementId: no ad fills it. */
	public static void b(IUnityAdsLoadListener listener, String placementId) {
		listener.onUnityAdsFailedToLoad(placementId, UnityAds.UnityAdsLoadError.NO_FILL, "No ad available for placement " + placementId);
	}
}
