package app.ui;

import android.os.SystemClock;

import com.draronia.shortsmaker.MainActivity;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

/**
 * Result of a rewarded ad load started at startedAt (elapsed ms). A loaded ad is shown at once
 * when a reward is waiting; a failed load retries with back-off (MainUiTask 7).
 */
public final class AdLoadListener implements IUnityAdsLoadListener {
	public final MainActivity activity;
	public final long startedAt;

	public AdLoadListener(MainActivity activity, long startedAt) {
		this.activity = activity;
		this.startedAt = startedAt;
	}

	@Override
	public void onUnityAdsAdLoaded(String placementId) {
		activity.runOnUiThread(() -> {
			MainActivity act = activity;
			act.adLoading = false;
			act.adLoaded = true;
			act.adRetryCount = 0;
			AppLog.addEntry("Ads: ready in " + (SystemClock.elapsedRealtime() - startedAt) + " ms", false);
			if (act.pendingAdAction != null && !act.isFinishing()) act.showRewardAd();
		});
	}

	@Override
	public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
		activity.runOnUiThread(new MainUiTask(7, this, error));
	}
}
