package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One listener class serves many views: `kind` picks the action, so each index must keep matching
 * the view it was registered on. Kinds 0, 6 and 7 all open the keys dialog, and 1 and 19 both open
 * battery settings.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any kind not listed below, including values above 28 or below 0, falls to the default
        // branch, which handles the face-tracking unlock.
        switch (kind) {
            case 0:
                MainActivity act = activity;
                int[] options = MainActivity.SHORT_COUNT_OPTIONS;
                act.showKeysDialog();
                return;
            case 1:
                MainActivity act2 = activity;
                int[] options2 = MainActivity.SHORT_COUNT_OPTIONS;
                act2.openBatterySettings();
                return;
            case 2:
                MainActivity act3 = activity;
                int[] options3 = MainActivity.SHORT_COUNT_OPTIONS;
                // The bug report attaches device info plus the recent log text. The help request
                // (kind 3) sends device info only.
                act3.sendEmail("Reelcraft - Bug Report",
                        "Hi Reelcraft Team,\n\nI would like to report a bug:\n\n" + act3.buildDeviceInfo()
                                + "\n=== RECENT LOGS ===\n" + AppLog.getLogText());
                return;
            case 3:
                MainActivity act4 = activity;
                int[] options4 = MainActivity.SHORT_COUNT_OPTIONS;
                act4.sendEmail("Reelcraft - Help & Support",
                        "Hi Reelcraft Team,\n\nI need help with:\n\n" + act4.buildDeviceInfo());
                return;
            case 4:
                MainActivity act5 = activity;
                int[] options5 = MainActivity.SHORT_COUNT_OPTIONS;
                BrowserLauncher.open(act5, "https://reelcraft.example/privacy");
                return;
            case 5:
                MainActivity act6 = activity;
                int[] options6 = MainActivity.SHORT_COUNT_OPTIONS;
                BrowserLauncher.open(act6, "https://reelcraft.example/terms");
                return;
            case 6:
                MainActivity act7 = activity;
                int[] options7 = MainActivity.SHORT_COUNT_OPTIONS;
                act7.showKeysDialog();
                return;
            case 7:
                MainActivity act8 = activity;
                int[] options8 = MainActivity.SHORT_COUNT_OPTIONS;
                act8.showKeysDialog();
                return;
            case 8:
                MainActivity act9 = activity;
                int[] options9 = MainActivity.SHORT_COUNT_OPTIONS;
                act9.openBrowser("https://aistudio.google.com/app/apikey");
                return;
            case 9:
                MainActivity act10 = activity;
                int[] options10 = MainActivity.SHORT_COUNT_OPTIONS;
                act10.openBrowser("https://console.groq.com/keys");
                return;
            case 10:
                MainActivity act11 = activity;
                int[] options11 = MainActivity.SHORT_COUNT_OPTIONS;
                act11.requestRewardAd(new MainActivityAction(act11, 8));
                return;
            case 11:
                MainActivity act12 = activity;
                // The label is set before the update starts, so it reads "Updating…" while the
                // update runs.
                act12.tvYtEngineSub.setText("Updating\u2026");
                YoutubeDownloader.updateEngine(act12, new ChipSelectionHandler(act12, 5));
                return;
            case 12:
                MainActivity act13 = activity;
                int[] options12 = MainActivity.SHORT_COUNT_OPTIONS;
                // The dialog theme comes from the activity theme's bottom-sheet attribute. If that
                // attribute can't be resolved, the stock light bottom-sheet theme is kept.
                TypedValue typedValue = new TypedValue();
                int themeId = R.style.Theme_Design_Light_BottomSheetDialog;
                if (!act13.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, typedValue, true)) {
                    // Fall back to the stock theme if attr missing.
                } else {
                    themeId = typedValue.resourceId;
                }
                SheetDialog dialog = new SheetDialog(act13, themeId);
                dialog.cancelable = true;
                dialog.canceledOnTouchOutside = true;
                SheetDialogCallback sheetCallback = new SheetDialogCallback(dialog, 0);
                dialog.sheetCallback = sheetCallback;
                // Window features have to be requested before content is set, so this comes before
                // setContentView below.
                dialog.getDelegate().requestWindowFeature(1);
                TypedArray edgeAttrs = dialog.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.enableEdgeToEdge});
                dialog.edgeToEdgeEnabled = edgeAttrs.getBoolean(0, false);
                edgeAttrs.recycle();
                View inflate = LayoutInflater.from(act13).inflate(R.layout.sheet_logs, null);
                TextView textView = (TextView) inflate.findViewById(R.id.tvSheetLogs);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // The shared log list is copied while holding its lock. The loop then reads the
                // copy without the lock, so entries added meanwhile can't change it mid-loop.
                ArrayList arrayList = AppLog.entries;
                synchronized (arrayList) {
                    arrayList = new ArrayList(arrayList);
                }
                // Only the last 400 entries are shown.
                int start = Math.max(0, arrayList.size() - 400);
                // For example, 1000 entries give start 600, so entries 600 to 999 are shown. 150
                // entries give start 0, so all of them are shown.
                while (start < arrayList.size()) {
                    spannableStringBuilder.append((CharSequence) MainActivity.buildLogSpan((LogEntry) arrayList.get(start)));
                    start++;
                }
                // An empty builder means there were no entries, so a hint is shown instead of a
                // blank view.
                textView.setText(spannableStringBuilder.length() == 0 ? "No logs yet. Logs of your next job will appear here." : spannableStringBuilder);
                inflate.findViewById(R.id.btnLogsCopy).setOnClickListener(new MainActivityButtonListener(act13, 1));
                inflate.findViewById(R.id.btnLogsShare).setOnClickListener(new MainActivityButtonListener(act13, 2));
                inflate.findViewById(R.id.btnLogsReport).setOnClickListener(new MainActivityButtonListener(act13, 3));
                final ScrollView scrollView = (ScrollView) inflate.findViewById(R.id.scrollSheetLogs);
                // The scroll area is capped at 42% of the screen height, for example 1008 px on a
                // 2400 px screen. Only a fixed height above the cap is shrunk. WRAP_CONTENT (-2)
                // and MATCH_PARENT (-1) are negative, so they never exceed it and are left as they
                // are.
                int maxHeight = (int) (act13.getResources().getDisplayMetrics().heightPixels * 0.42f);
                if (scrollView.getLayoutParams().height > maxHeight) {
                    scrollView.getLayoutParams().height = maxHeight;
                }
                dialog.setContentView(inflate);
                // The behavior is created lazily, so it is ensured before it is used.
                if (dialog.behavior == null) {
                    dialog.ensureContainerAndBehavior();
                }
                BottomSheetBehavior bottomSheetBehavior = dialog.behavior;
                bottomSheetBehavior.setSkipCollapsed(true);
                if (bottomSheetBehavior == null) {
                    dialog.ensureContainerAndBehavior();
                }
                dialog.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                act13.tvPlaceholder = textView;
                dialog.setOnDismissListener(new LogsSheetDismissListener(act13));
                dialog.show();
                // Posted rather than run directly, so it runs after this click handler and show()
                // have returned.
                scrollView.post(new DispatchRunnable(scrollView, 11));
                return;
            case 13:
                MainActivity act14 = activity;
                int[] options13 = MainActivity.SHORT_COUNT_OPTIONS;
                try {
                    // Any exception while reading the clipboard is swallowed, and the click then
                    // does nothing.
                    ClipboardManager clipboardManager = (ClipboardManager) act14.getSystemService("clipboard");
                    if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                        ClipDescription primaryClipDescription = clipboardManager.getPrimaryClipDescription();
                        // Non-text clips are rejected before any content is read.
                        if (!MainActivity.isTextClip(primaryClipDescription)) {
                            act14.showToast("No link in clipboard. Copy a video link first.");
                            return;
                        }
                        ClipData primaryClip = clipboardManager.getPrimaryClip();
                        // A clip with no items counts the same as an empty clipboard.
                        ClipData.Item item = (primaryClip == null || primaryClip.getItemCount() == 0) ? null : primaryClip.getItemAt(0);
                        if (item == null) {
                            act14.showToast("Clipboard is empty");
                            return;
                        }
                        CharSequence text = item.getText();
                        String string = "";
                        // Null text becomes "", which ends in the "not a supported video link"
                        // toast.
                        if (text == null) {
                            text = "";
                        }
                        String string2 = text.toString();
                        Matcher matcher = Pattern.compile("https?://\\S+").matcher(string2);
                        if (matcher.find()) {
                            string2 = matcher.group();
                        } else {
                            string2 = string2.trim();
                        }
                        // The text is accepted only if a video id can be extracted from it.
                        // Otherwise `string` stays "" and is rejected below.
                        if (!string2.isEmpty() && !YoutubeDownloader.extractVideoId(string2).isEmpty()) {
                            string = string2;
                        }
                        if (string.isEmpty()) {
                            act14.showToast("That's not a supported video link");
                            return;
                        } else {
                            // The link is normalised to a watch URL, and the cursor is put at the
                            // end.
                            act14.etYtUrl.setText(YoutubeDownloader.toWatchUrl(string));
                            TextInputEditText textInputEditText = act14.etYtUrl;
                            textInputEditText.setSelection(textInputEditText.length());
                            return;
                        }
                    }
                    // Reached when there is no clipboard service or no primary clip.
                    act14.showToast("Clipboard is empty");
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 14:
                MainActivity act15 = activity;
                int[] options14 = MainActivity.SHORT_COUNT_OPTIONS;
                act15.openCaptionStudio(-1);
                return;
            case 15:
                MainActivity mainActivity = activity;
                int[] options15 = MainActivity.SHORT_COUNT_OPTIONS;
                DialogBuilder builder = new DialogBuilder(mainActivity);
                ((DialogParams) builder.params).title = "Stop processing?";
                ((DialogParams) builder.params).message = "The current job will be cancelled.";
                builder.setPositiveButton("Stop", new StopProcessingListener());
                builder.setNegativeButton("Keep going", null);
                builder.show();
                return;
            case 16:
                MainActivity act16 = activity;
                int[] options16 = MainActivity.SHORT_COUNT_OPTIONS;
                act16.hideErrorCard();
                return;
            case 17:
                MainActivity act17 = activity;
                // The retry action is read before hideErrorCard(), so it still runs even if hiding
                // the card resets that field. A null action means the card just closes.
                Runnable runnable = act17.errorRetryAction;
                act17.hideErrorCard();
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 18:
                MainActivity act18 = activity;
                act18.showBugReport(act18.errorTitle, act18.errorMessage);
                return;
            case 19:
                MainActivity act19 = activity;
                int[] options17 = MainActivity.SHORT_COUNT_OPTIONS;
                act19.openBatterySettings();
                return;
            case 20:
                MainActivity resetActivity = activity;
                int[] options18 = MainActivity.SHORT_COUNT_OPTIONS;
                // The shared state is cleared and the change is posted to its handler before the
                // project is reset.
                FeatureFlags featureFlags = FeatureFlags.INSTANCE;
                featureFlags.state = 1;
                featureFlags.percent = 0;
                featureFlags.stageIndex = 0;
                featureFlags.title = "";
                featureFlags.statusLine = "";
                featureFlags.detailLine = "";
                featureFlags.handler.post(new DispatchRunnable(featureFlags, 9));
                resetActivity.resetProject();
                return;
            case 21:
                MainActivity act20 = activity;
                int[] options19 = MainActivity.SHORT_COUNT_OPTIONS;
                act20.openCaptionStudio(-2);
                return;
            case 22:
                MainActivity act21 = activity;
                int[] options20 = MainActivity.SHORT_COUNT_OPTIONS;
                act21.saveAllToGallery();
                return;
            case 23:
                MainActivity act22 = activity;
                int[] options21 = MainActivity.SHORT_COUNT_OPTIONS;
                act22.startFetch();
                return;
            case 24:
                MainActivity act23 = activity;
                int[] options22 = MainActivity.SHORT_COUNT_OPTIONS;
                act23.resetProject();
                return;
            case 25:
                MainActivity act24 = activity;
                int[] options23 = MainActivity.SHORT_COUNT_OPTIONS;
                act24.startProcessing();
                return;
            case 26:
                activity.switchFaceTrack.toggle();
                return;
            case 27:
                activity.switchHd.toggle();
                return;
            case 28:
                MainActivity act25 = activity;
                int[] options24 = MainActivity.SHORT_COUNT_OPTIONS;
                // If captions are already unlocked, only a toast is shown. Otherwise the unlock
                // dialog opens.
                if (CaptionSupport.hasCaptionAccess(act25)) {
                    act25.showToast("Captions are unlocked");
                } else {
                    act25.showCaptionUnlockDialog(new MainActivityAction(act25, 9));
                }
                return;
            default:
                MainActivity act26 = activity;
                int[] options25 = MainActivity.SHORT_COUNT_OPTIONS;
                if (CaptionSupport.hasFaceTrackAccess(act26)) {
                    act26.showToast("AI face tracking is unlocked");
                    return;
                } else {
                    act26.showFaceTrackUnlockDialog();
                    return;
                }
        }
    }
}
