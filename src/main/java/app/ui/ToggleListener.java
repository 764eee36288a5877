package app.ui;

import android.widget.CompoundButton;

import com.draronia.shortsmaker.MainActivity;

/**
 * Handles four switches by kind: 0 high speed, 1 captions, 2 face tracking, and any other value
 * quality. Turning one on without the matching entitlement reverts it and shows an upgrade prompt
 * instead of writing the preference.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final int kind;
  public final MainActivity activity;

  public ToggleListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    MainActivity activity = this.activity;
    switch (kind) {
      case 0:
        // setChecked(false) calls this listener again. The flag makes that nested call do nothing,
        // so it must be cleared only after setChecked returns.
        if (!activity.suppressHighSpeedToggle) {
          if (isChecked && !AppPrefs.canUseHighSpeed(activity)) {
            // Revert the switch without re-entering this listener
            activity.suppressHighSpeedToggle = true;
            activity.highSpeedSwitch.setChecked(false);
            activity.suppressHighSpeedToggle = false;
            activity.showHighSpeedUpgrade(new ActivityAction(activity, 7));
          } else {
            activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                .putBoolean("high_speed", isChecked).apply();
            activity.refreshHighSpeedState();
          }
        }
        return;
      case 1:
        if (isChecked && !AppPrefs.canUseCaptions(activity)) {
          // With no guard, the revert re-enters with isChecked false, which stores false and
          // refreshes the state.
          buttonView.setChecked(false);
          activity.showCaptionUpgrade(new ActivityAction(activity, 3));
        } else {
          activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
              .putBoolean("caption_enabled", isChecked).apply();
          activity.refreshCaptionState();
        }
        return;
      case 2:
        if (isChecked && !AppPrefs.canUseFaceTrack(activity)) {
          buttonView.setChecked(false);
          activity.showFaceTrackUpgrade();
        } else {
          AppPrefs.of(activity).edit().putBoolean("face_track", isChecked).apply();
          activity.refreshFaceTrackState();
        }
        return;
      default:
        if (!activity.suppressQualityToggle) {
          if (isChecked && !AppPrefs.canUseHighQuality(activity)) {
            activity.suppressQualityToggle = true;
            buttonView.setChecked(false);
            activity.suppressQualityToggle = false;
            activity.showQualityUpgrade();
          } else {
            int quality = activity.getApplicationContext().getSharedPreferences("AppConfig", 0)
                .getInt("video_quality", 0);
            // Unchecking resets only a stored 1, so any other quality value survives turning the
            // switch off.
            if (isChecked) {
              activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                  .putInt("video_quality", 1).apply();
            } else if (quality == 1) {
              activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                  .putInt("video_quality", 0).apply();
            }
            MainActivity.styleToggle(buttonView);
            activity.refreshQualityOptions();
            activity.refreshQualityState();
          }
        }
        return;
    }
  }
}
