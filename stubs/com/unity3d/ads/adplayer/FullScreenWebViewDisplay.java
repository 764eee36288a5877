// Stand-in for the Unity Ads full-screen ad display (the SDK is not served). This stand-in never
// has ad content (see UnityAds), so there is never anything to put on screen.
package com.unity3d.ads.adplayer;

public final class FullScreenWebViewDisplay {
	private FullScreenWebViewDisplay() {
	}

	/** Shows an ad display; with no ad content in this stand-in it leaves the screen as it is. */
	public static void h(Object display) {
	}
}
