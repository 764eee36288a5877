// Stand-in for the Unity Ads SDK's internal initialization callback (the SDK is not served);
// only unreached app code names it, through SdkProperties.
package com.unity3d.ads;

public interface InitializationListener {
	void onInitializationComplete();

	void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
