/*
 * Handles clicks for many controls of the main activity in one listener class, where the int kind
 * chosen at construction picks the action in onClick. Most kinds call straight into an activity
 * method, and some share an action: 0, 6 and 7 all open the keys dialog, 1 and 19 open battery
 * settings, and 24 and part of 20 reset the project. The longer cases build a logs bottom sheet,
 * read a video link from the clipboard into the URL field, confirm stopping a job, or reset shared
 * progress state. Any kind not matched, including values above 28, falls through to the
 * face-tracking unlock check.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                activity.showKeysDialog();
                return;
            case 1:
                activity.openBatterySettings();
                return;
            case 2:
                // The bug report body appends device info and the current log text; the support
                // email in kind 3 carries device info only.
                activity.sendEmail("Reelcraft - Bug Report",
                        "Hi Reelcraft Team,\n\nI would like to report a bug:\n\n" + activity.buildDeviceInfo()
                                + "\n=== RECENT LOGS ===\n" + AppLog.getLogText());
                return;
            case 3:
                activity.sendEmail("Reelcraft - Help & Support",
                        "Hi Reelcraft Team,\n\nI need help with:\n\n" + activity.buildDeviceInfo());
                return;
            case 4:
                BrowserLauncher.open(activity, "https://reelcraft.example/privacy");
                return;
            case 5:
                BrowserLauncher.open(activity, "https://reelcraft.example/terms");
                return;
            case 6:
                activity.showKeysDialog();
                return;
            case 7:
                activity.showKeysDialog();
                return;
            case 8:
                activity.openBrowser("https://aistudio.google.com/app/apikey");
                return;
            case 9:
                activity.openBrowser("https://console.groq.com/keys");
                return;
            case 10:
                activity.requestRewardAd(new MainActivityAction(activity, 8));
                return;
            case 11:
                activity.tvYtEngineSub.setText("Updating\u2026");
                YoutubeDownloader.updateEngine(activity, new ChipSelectionHandler(activity, 5));
                return;
            case 12:
                TypedValue typedValue = new TypedValue();
                int themeId = R.style.Theme_Design_Light_BottomSheetDialog;
                // Uses the theme's bottomSheetDialogTheme when it resolves, and otherwise keeps
                // the stock light bottom-sheet theme.
                if (!activity.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, typedValue, true)) {
                    // Fall back to the stock theme if attr missing.
                } else {
                    themeId = typedValue.resourceId;
                }
                SheetDialog dialog = new SheetDialog(activity, themeId);
                dialog.cancelable = true;
                dialog.canceledOnTouchOutside = true;
                dialog.sheetCallback = new SheetDialogCallback(dialog, 0);
                dialog.getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reads enableEdgeToEdge from the dialog's theme, defaulting to false, and then
                // recycles the TypedArray, which it must do after use.
                TypedArray edgeAttrs = dialog.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.enableEdgeToEdge});
                dialog.edgeToEdgeEnabled = edgeAttrs.getBoolean(0, false);
                edgeAttrs.recycle();
                View sheetView = LayoutInflater.from(activity).inflate(R.layout.sheet_logs, null);
                TextView textView = (TextView) sheetView.findViewById(R.id.tvSheetLogs);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                ArrayList logEntries = AppLog.entries;
                // Copies the shared list under its lock, so the loop below walks a snapshot and
                // does not hold the lock or see concurrent changes.
                synchronized (logEntries) {
                    logEntries = new ArrayList(logEntries);
                }
                // Only the last 400 entries are shown.
                int start = Math.max(0, logEntries.size() - 400);
                // With 1000 entries the loop starts at 600; with 150 it starts at 0 and shows them
                // all.
                while (start < logEntries.size()) {
                    spannableStringBuilder.append(MainActivity.buildLogSpan((LogEntry) logEntries.get(start)));
                    start++;
                }
                // An empty builder means there were no entries, so placeholder text is shown
                // instead.
                textView.setText(spannableStringBuilder.length() == 0 ? "No logs yet. Logs of your next job will appear here." : spannableStringBuilder);
                sheetView.findViewById(R.id.btnLogsCopy).setOnClickListener(new MainActivityButtonListener(activity, 1));
                sheetView.findViewById(R.id.btnLogsShare).setOnClickListener(new MainActivityButtonListener(activity, 2));
                sheetView.findViewById(R.id.btnLogsReport).setOnClickListener(new MainActivityButtonListener(activity, 3));
                final ScrollView scrollView = (ScrollView) sheetView.findViewById(R.id.scrollSheetLogs);
                // Caps the scroll area at 42% of screen height; for example, a 2000 px screen
                // gives 840. A layout height already below the cap is left as it is.
                int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.42f);
                if (scrollView.getLayoutParams().height > maxHeight) {
                    scrollView.getLayoutParams().height = maxHeight;
                }
                dialog.setContentView(sheetView);
                // The behavior is created lazily, so it is ensured before skip-collapsed is set
                // and the sheet is expanded.
                if (dialog.behavior == null) {
                    dialog.ensureContainerAndBehavior();
                }
                BottomSheetBehavior bottomSheetBehavior = dialog.behavior;
                bottomSheetBehavior.setSkipCollapsed(true);
                if (bottomSheetBehavior == null) {
                    dialog.ensureContainerAndBehavior();
                }
                dialog.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Gives the text view to the activity, and the dismiss listener set next is tied
                // to the same activity.
                activity.logsSheetText = textView;
                dialog.setOnDismissListener(new LogsSheetDismissListener(activity));
                dialog.show();
                // Posted to the scroll view's queue, so it runs after show() instead of before the
                // sheet is laid out.
                scrollView.post(new DispatchRunnable(scrollView, 11));
                return;
            case 13:
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // A missing manager or no primary clip falls through to the "Clipboard is
                    // empty" toast below.
                    if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                        ClipDescription primaryClipDescription = clipboardManager.getPrimaryClipDescription();
                        if (!MainActivity.isTextClip(primaryClipDescription)) {
                            activity.showToast("No link in clipboard. Copy a video link first.");
                            return;
                        }
                        ClipData primaryClip = clipboardManager.getPrimaryClip();
                        // Only the first clip item is read; a null clip, or a clip with no items,
                        // counts as empty.
                        ClipData.Item item = (primaryClip == null || primaryClip.getItemCount() == 0) ? null : primaryClip.getItemAt(0);
                        if (item == null) {
                            activity.showToast("Clipboard is empty");
                            return;
                        }
                        CharSequence text = item.getText();
                        String link = "";
                        if (text == null) {
                            text = "";
                        }
                        String clipText = text.toString();
                        Matcher matcher = Pattern.compile("https?://\\S+").matcher(clipText);
                        if (matcher.find()) {
                            clipText = matcher.group();
                        } else {
                            clipText = clipText.trim();
                        }
                        // The text is accepted only if a video id can be extracted from it.
                        // Otherwise `link` stays "" and is rejected below.
                        if (!clipText.isEmpty() && !YoutubeDownloader.extractVideoId(clipText).isEmpty()) {
                            link = clipText;
                        }
                        if (link.isEmpty()) {
                            activity.showToast("That's not a supported video link");
                            return;
                        } else {
                            // An accepted link is rewritten by toWatchUrl before it is displayed,
                            // and the cursor moves to the end of the field.
                            activity.etYtUrl.setText(YoutubeDownloader.toWatchUrl(link));
                            TextInputEditText textInputEditText = activity.etYtUrl;
                            textInputEditText.setSelection(textInputEditText.length());
                            return;
                        }
                    }
                    activity.showToast("Clipboard is empty");
                    return;
                } catch (Exception ignored) {
                    // Any exception while reading the clipboard is dropped without a message.
                    return;
                }
            case 14:
                activity.openCaptionStudio(-1);
                return;
            case 15:
                // Nothing is stopped until the user confirms; the negative button is given no
                // listener.
                DialogBuilder builder = new DialogBuilder(activity);
                builder.params.title = "Stop processing?";
                builder.params.message = "The current job will be cancelled.";
                builder.setPositiveButton("Stop", new StopProcessingListener());
                builder.setNegativeButton("Keep going", null);
                builder.show();
                return;
            case 16:
                activity.hideErrorCard();
                return;
            case 17:
                // Read before hideErrorCard, so the action that runs is the one held at the moment
                // of the click.
                Runnable retryAction = activity.errorRetryAction;
                activity.hideErrorCard();
                if (retryAction != null) {
                    retryAction.run();
                    return;
                }
                return;
            case 18:
                activity.showBugReport(activity.errorTitle, activity.errorMessage);
                return;
            case 19:
                activity.openBatterySettings();
                return;
            case 20:
                // Resets the shared progress singleton to state 1 with zero progress and empty
                // text, posts a runnable to its handler, and then resets the project.
                FeatureFlags featureFlags = FeatureFlags.INSTANCE;
                featureFlags.state = 1;
                featureFlags.percent = 0;
                featureFlags.stageIndex = 0;
                featureFlags.title = "";
                featureFlags.statusLine = "";
                featureFlags.detailLine = "";
                featureFlags.handler.post(new DispatchRunnable(featureFlags, 9));
                activity.resetProject();
                return;
            case 21:
                activity.openCaptionStudio(-2);
                return;
            case 22:
                activity.saveAllToGallery();
                return;
            case 23:
                activity.startFetch();
                return;
            case 24:
                activity.resetProject();
                return;
            case 25:
                activity.startProcessing();
                return;
            case 26:
                activity.switchFaceTrack.toggle();
                return;
            case 27:
                activity.switchHd.toggle();
                return;
            case 28:
                MainActivity act25 = activity;
                // This kind, and the default kind for face tracking, open an unlock dialog only
                // when access is missing; otherwise they confirm with a toast.
                if (CaptionSupport.hasCaptionAccess(act25)) {
                    act25.showToast("Captions are unlocked");
                } else {
                    act25.showCaptionUnlockDialog(new MainActivityAction(act25, 9));
                }
                return;
            default:
                MainActivity act26 = activity;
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
