// Stand-in for the Unity Ads SDK's internal load callback (the SDK is not served); only unreached
// app code names it, through UnityAdsImplementation.
package com.unity3d.ads.core.domain;

import com.unity3d.ads.UnityAds;

public interface InternalLoadListener {
	void onLoadFailed(UnityAds.UnityAdsLoadError error, String message);
}
