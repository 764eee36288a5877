/*
 * One checked-change listener serves four MainActivity switches, chosen by kind: high speed (0),
 * captions (1), face tracking (2) and HD quality (any other). Switching one on without access
 * reverts the switch and shows an upgrade or unlock prompt; otherwise the choice is saved to
 * shared preferences and the related summary or rows are refreshed. Cases 0 and default set an
 * activity flag around their own revert so that the callback it triggers does nothing.
 */
package app.ui;

import android.widget.CompoundButton;

import com.draronia.shortsmaker.MainActivity;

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
        // suppressListener is true only while this code reverts the switch, so the nested callback
        // from setChecked(false) returns at once.
        if (!activity.suppressListener) {
          if (isChecked && !CaptionSupport.isHighSpeedEnabled(activity)) {
            // Revert the switch without re-entering this listener
            activity.suppressListener = true;
            // Reverts the activity's switchHighSpeed field rather than buttonView.
            activity.switchHighSpeed.setChecked(false);
            activity.suppressListener = false;
            activity.showHighSpeedUpgrade(new MainActivityAction(activity, 7));
          } else {
            activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                .putBoolean("high_speed", isChecked).apply();
            activity.updatePremiumStatus();
          }
        }
        return;
      case 1:
        // No suppression flag is used here: setChecked(false) re-enters this case with isChecked
        // false, which saves caption_enabled as false and updates the summary before the dialog
        // opens.
        if (isChecked && !CaptionSupport.hasCaptionAccess(activity)) {
          buttonView.setChecked(false);
          activity.showCaptionUnlockDialog(new MainActivityAction(activity, 3));
        } else {
          activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
              .putBoolean("caption_enabled", isChecked).apply();
          activity.updateCaptionSummary();
        }
        return;
      case 2:
        // Like captions, the revert re-enters this listener and stores face_track as false.
        if (isChecked && !CaptionSupport.hasFaceTrackAccess(activity)) {
          buttonView.setChecked(false);
          activity.showFaceTrackUnlockDialog();
        } else {
          CaptionSupport.getAppPrefs(activity).edit().putBoolean("face_track", isChecked).apply();
          activity.updateFaceTrackSummary();
        }
        return;
      default:
        if (!activity.suppressChipEvents) {
          if (isChecked && !CaptionSupport.hasHdAccess(activity)) {
            activity.suppressChipEvents = true;
            buttonView.setChecked(false);
            activity.suppressChipEvents = false;
            activity.show1080Unlock();
          } else {
            // Checking stores quality 1; unchecking resets it to 0 only if the stored value is 1,
            // so any other stored value is left alone.
            int quality = activity.getApplicationContext().getSharedPreferences("AppConfig", 0)
                .getInt("video_quality", 0);
            if (isChecked) {
              activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                  .putInt("video_quality", 1).apply();
            } else if (quality == 1) {
              activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit()
                  .putInt("video_quality", 0).apply();
            }
            // The toggle is restyled before the quality options and premium rows are refreshed
            // from the new preference.
            MainActivity.styleToggle(buttonView);
            activity.applyQualityOptions();
            activity.updatePremiumRows();
          }
        }
        return;
    }
  }
}
