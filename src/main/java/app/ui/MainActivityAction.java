package app.ui;

import android.os.SystemClock;

import androidx.core.widget.NestedScrollView;

import com.draronia.shortsmaker.MainActivity;

/**
 * Small actions of the main screen, most of them run once a reward ad was watched. 0 scrolls the
 * create tab to the top; 1 ad SDK ready; 2 ad load retry; 3 captions on; 4 and 12 start
 * processing again; 5 ad load timed out; 6 save all clips; 7 high speed for 1 h; 8 settings ad
 * watched; 9 caption rows refreshed; 10 one face-tracking credit; 11 1080p for 1 h.
 */
public final class MainActivityAction implements Runnable {
	public final MainActivity activity;
	public final int kind;

	public MainActivityAction(MainActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void run() {
		MainActivity act = activity;
		switch (kind) {
			case 0:
				((NestedScrollView) act.tabCreate).smoothScrollTo(0, 0);
				return;
			case 1:
				AppLog.addEntry("Ads ready (" + (SystemClock.elapsedRealtime() - act.adInitTime) + " ms)", false);
				act.loadRewardedAd();
				return;
			case 2:
				act.loadRewardedAd();
				return;
			case 3:
				act.switchCaptions.setChecked(true);
				act.updateCaptionSummary();
				return;
			case 5:
				act.dismissAdDialog();
				act.pendingAdAction = null;
				AppLog.addEntry("Ads: no ad arrived within 15 s", false);
				act.showToast("No ad available right now. Please try again in a minute.");
				return;
			case 6:
				act.saveAllToGallery();
				return;
			case 7:
				CaptionSupport.getAppPrefs(act).edit()
						.putLong("high_speed_unlock_time", CaptionSupport.getTrustedTimeMillis(act))
						.putBoolean("high_speed", true).apply();
				act.showToast("High-speed download unlocked for 1 hour");
				act.refreshAdsState();
				return;
			case 8:
				act.refreshAdsState();
				if (!CaptionSupport.hasPremium(act)) {
					act.showToast("Thanks! " + CaptionSupport.getAppPrefs(act).getInt("ads_watched_count", 0) + " / 10 ads towards PRO");
				}
				return;
			case 9:
				act.updatePremiumRows();
				act.updateCaptionSummary();
				return;
			case 10: {
				synchronized (CaptionSupport.class) {
					int credits = CaptionSupport.getAppPrefs(act).getInt("face_track_credits", 0);
					CaptionSupport.getAppPrefs(act).edit().putInt("face_track_credits", credits + 1).apply();
				}
				act.showToast("AI face tracking unlocked for your next podcast");
				if (act.switchFaceTrack != null) act.switchFaceTrack.setChecked(true);
				act.updateFaceTrackSummary();
				act.updatePremiumRows();
				return;
			}
			case 11:
				CaptionSupport.getAppPrefs(act).edit()
						.putLong("hd_unlock_time", CaptionSupport.getTrustedTimeMillis(act))
						.putInt("video_quality", 1).apply();
				act.showToast("1080p HD unlocked for 1 hour");
				act.applyQualityOptions();
				act.updatePremiumRows();
				return;
			default: // 4, 12
				act.startProcessing();
		}
	}
}
