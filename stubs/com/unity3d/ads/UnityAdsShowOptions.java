// Stand-in for the Unity Ads show options (the SDK is not served); the app passes an empty one.
package com.unity3d.ads;

public final class UnityAdsShowOptions {
	public UnityAdsShowOptions() {
	}
}
