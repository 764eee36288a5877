/*
 * Routes a dialog button press to a MainActivity action chosen by the type fixed at construction.
 * Type 0 cancels a pending ad action and its timeout. Type 1 starts processing. Type 3 opens the
 * caption unlock dialog. Type 4 turns captions off and starts the job. Type 2 and every other
 * value request a reward ad, each with a different follow-up action.
 */
package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.core.ProcessingService;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int type = this.type; MainActivity activity = this.activity;
        switch (type) {
            case 0:
                activity.pendingAdAction = null;
                // Removing the timeout task keeps it from firing after the pending action has been
                // cleared.
                activity.uiHandler.removeCallbacks(activity.adTimeoutTask);
                break;
            case 1:
                // Starts only when a request exists and no job is running. A false result
                // from startJob is reported as already processing.
                if (activity.currentRequest != null && !FeatureFlags.INSTANCE.isRunning())
                    if (!ProcessingService.startJob(activity, activity.currentRequest))
                        activity.showToast("Already processing");
                break;
            case 2:
                activity.requestRewardAd(new MainActivityAction(activity, 10));
                break;
            case 3:
                activity.showCaptionUnlockDialog(new MainActivityAction(activity, 12));
                break;
            case 4:
                // The switch is unchecked before startJob runs, so the job starts with captions
                // already off.
                activity.switchCaptions.setChecked(false);
                activity.startJob();
                break;
            // Every type outside 0 to 4 lands here.
            default:
                activity.requestRewardAd(new MainActivityAction(activity, 11));
                break;
        }
    }
}
