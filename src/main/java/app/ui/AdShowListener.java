package app.ui;

import com.draronia.shortsmaker.MainActivity;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Events of a shown rewarded ad. A failure goes to MainUiTask 8 (one more try for passing
 * errors); the end goes to TaskRunnable 9, which counts a completed ad and runs onReward.
 */
public final class AdShowListener implements IUnityAdsShowListener {
	public final MainActivity activity;
	public final Runnable onReward;

	public AdShowListener(MainActivity activity, Runnable onReward) {
		this.activity = activity;
		this.onReward = onReward;
	}

	@Override
	public void onUnityAdsShowStart(String placementId) {
		activity.adPlaying = true;
	}

	@Override
	public void onUnityAdsShowClick(String placementId) {
	}

	@Override
	public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
		activity.adPlaying = false;
		activity.runOnUiThread(new MainUiTask(8, this, error));
	}

	@Override
	public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
		activity.adPlaying = false;
		activity.runOnUiThread(new TaskRunnable(this, state, onReward, 9));
	}
}
