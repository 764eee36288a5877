/*
 * Runs the app's main screen. It gates launch on finished onboarding and two valid AI keys, then
 * takes a video link that is typed, shared or copied, fetches the video's info, and collects the
 * short count, framing, aspect, caption and quality choices before starting a background
 * processing job. Job progress arrives through onJobChanged from the shared FeatureFlags.INSTANCE
 * object, which also holds the current project, and switches the screen between the input,
 * progress and results panels. Premium features are gated by CaptionSupport checks and unlocked
 * with rewarded ads loaded and shown through UnityAds, and pendingAdAction holds the reward to
 * run. Settings live in the "AppConfig" shared preferences, and the last job request is stored
 * there as JSON so onStart can offer a retry after the system kills a job.
 */
package com.draronia.shortsmaker;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.draronia.shortsmaker.core.ProcessingService;
import com.yausername.youtubedl_android.YoutubeDL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.AdCancelListener;
import app.ui.AdLoadListener;
import app.ui.AdShowListener;
import app.ui.ActionButtonListener;
import app.ui.ActionCancelListener;
import app.ui.AppBootstrap;
import app.ui.AppContext;
import app.ui.AppDialog;
import app.ui.AppLog;
import app.ui.AtomicHelper;
import app.ui.AspectUtils;
import app.ui.AudioLangOption;
import app.ui.BugReportListener;
import app.ui.Canceller;
import app.ui.CaptionLayout;
import app.ui.CaptionStyle;
import app.ui.CaptionSupport;
import app.ui.ChipClickListener;
import app.ui.ChipSelectionHandler;
import app.ui.ClipClassifier;
import app.ui.ColorStateListCache;
import app.ui.ConfirmClickListener;
import app.ui.ContentAdapter;
import app.ui.CoroutineIntrinsics;
import app.ui.DialogBuilder;
import app.ui.DialogParams;
import app.ui.DrawableCache;
import app.ui.EditorActionListener;
import app.ui.FeatureFlags;
import app.ui.FrameMode;
import app.ui.HistoryClickListener;
import app.ui.JobListener;
import app.ui.JobRequest;
import app.ui.JsonFormatHelper;
import app.ui.KeysDialogShowListener;
import app.ui.LogEntry;
import app.ui.LogListener;
import app.ui.MainActivityAction;
import app.ui.MainActivityClickListener;
import app.ui.MainDialogClickListener;
import app.ui.MainTaskRunnable;
import app.ui.MainUiTask;
import app.ui.QualityChipListener;
import app.ui.ProjectMenuListener;
import app.ui.RetryRunnable;
import app.ui.RunnableClickListener;
import app.ui.SaveClipRunnable;
import app.ui.ShortItem;
import app.ui.StartupTask;
import app.ui.StringBuild;
import app.ui.TaskRunnable;
import app.ui.ToggleListener;
import app.ui.TouchFeedbackListener;
import app.ui.VideoProject;
import app.ui.YoutubeDownloader;

import org.json.JSONObject;

/**
 * Registers for ads initialization, job changes and log entries. The job and log registrations are
 * made in onStart and removed in onStop, so updates only arrive while the activity is started.
 */
public class MainActivity extends AppContext implements IUnityAdsInitializationListener, JobListener, LogListener {

    /**
     * Short counts for the six count chips, in the same order as chipCounts; 0 is the auto option,
     * which startJob turns into a request for 3 shorts.
     */
    public static final int[] SHORT_COUNT_OPTIONS = {1, 2, 3, 4, 5, 0};
    public static final int SHORT_COUNT_OPTIONS_LENGTH = SHORT_COUNT_OPTIONS.length;
    // Index 0 (one short) is always free; the others are unlocked per session.
    public static final boolean[] countUnlocked = {true, false, false, false, false, false, false, false, false};
    /**
     * Incremented on every ads initialize, load and show call; nothing in this class reads it.
     */
    public static final AtomicInteger adRequestCounter = new AtomicInteger();

    public View  tabCreate;
    public View  tabSettings;
    public View  panelInput;
    public View  logsPanel;
    public View  panelEnhance;
    public View  cardControls;
    public MaterialCardView layoutVideoInfo;
    public TextInputEditText etYtUrl;
    public TextInputLayout tilUrl;
    public TextView tvClipboardNotice;
    public TextView tvFetching;
    public View    layoutFetching;
    public TextView tvVideoTitle;
    public TextView tvVideoDuration;
    public TextView tvSourceKind;
    public TextView tvCaptionSummary;
    public TextView tvStatus;
    public TextView tvLoadingTip;
    public TextView tvProgressPercent;
    public TextView tvProcTitle;
    public TextView tvResultsWarn;
    public View     cardError;
    public TextView tvResultsTitle;
    public TextView tvResultsSub;
    public TextView logsSheetText;
    public TextView badgePro;
    public ImageView ivVideoThumb;
    public ChipGroup chipGroupShortsCount;
    public ChipGroup chipGroupCategory;
    public ChipGroup chipGroupFrame;
    /**
     * Filled in onCreate in the same order as SHORT_COUNT_OPTIONS, so index i of both arrays
     * describes the same chip.
     */
    public final Chip[] chipCounts = new Chip[SHORT_COUNT_OPTIONS_LENGTH];

    public MaterialSwitch switchCaptions;
    public MaterialSwitch switchFaceTrack;
    public TextView tvFaceTrackSummary;

    public LinearProgressIndicator progressMain;
    public TextView tvEta;
    public TextView tvTimerCountdown;
    public TextView tvProcKicker;
    public View     tabHistory;
    public RecyclerView rvHistory;
    public View         historyEmpty;

    public MaterialButton btnProcessRange;
    public RecyclerView rvClips;
    public ContentAdapter clipAdapter;
    public ContentAdapter historyAdapter;
    /**
     * Index into the history sort labels (Newest, Oldest, Most shorts, A–Z), loaded from the
     * history_sort preference the first time refreshHistory runs.
     */
    public int historySort = 0;
    public BottomNavigationView bottomNav;

    public TextView tvAdsCount, tvPremiumStatus;

    /**
     * Last job request started from this screen, or null; used to build retry actions after an
     * error and to pick the label of the last caption step.
     */
    public JobRequest currentRequest;

    public TextView tvMaskedKeys;
    public TextView tvYtEngineSub;

    public LinearProgressIndicator progressAds;
    public View layoutAdProgress;

    public TextView tvGeminiKeyStatus, tvGroqKeyStatus;
    public View cardHowToGetKeys, dotGeminiStatus, dotGroqStatus;
    public TextView tvHighSpeedStatus;
    public View iconCrownHighSpeed;
    public MaterialSwitch switchHighSpeed;
    public MaterialSwitch switchHd;

    /**
     * Action to run when the next permission result arrives; onRequestPermissionsResult clears it
     * before running it.
     */
    public Runnable pendingPermissionAction;
    /**
     * Set only around programmatic setChecked calls on the high-speed switch.
     */
    public boolean suppressListener;
    /**
     * Whether the previous onJobChanged saw a running job; used to detect the change from running
     * to finished.
     */
    public boolean wasProcessing;
    /**
     * True once a fade-out of the error card has started, so hideErrorCard does not start a second
     * one.
     */
    public boolean errorCardHidden;
    /**
     * Generation number of the error card, raised by each showErrorCard.
     */
    public int errorCount;
    public String errorTitle, errorMessage;
    public Runnable errorRetryAction;
    /**
     * Ad state flags are volatile, so a write on any thread is seen by the others.
     */
    public volatile boolean adPlaying;
    public volatile boolean adLoaded;
    public volatile boolean adLoading;
    public AppDialog adDialog;
    /**
     * Reward callback of the ad request in progress; while it is non-null, requestRewardAd turns
     * new requests away.
     */
    public Runnable pendingAdAction;
    public boolean adShownFlag;
    public int adRetryCount;
    public long adInitTime;
    /**
     * How long requestRewardAd waits for a load before adTimeoutTask fires: 15 000 ms, that is 15
     * seconds.
     */
    private static final long AD_LOAD_TIMEOUT_MS = 15000L;
    /**
     * Carries the ad retry and timeout tasks; its callbacks are dropped only in onDestroy, unlike
     * mainHandler, which is cleared in onStop.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final MainActivityAction adRetryTask = new MainActivityAction(this, 2);
    public final MainActivityAction adTimeoutTask = new MainActivityAction(this, 5);

    public ArrayList<AudioLangOption> audioLanguages = new ArrayList<>();

    public String selectedAudioLang = "";

    /**
     * Cancellation token of the current audio-language lookup; fetchAudioLanguages flags the old
     * token and creates a new one.
     */
    public Canceller audioLoadCanceller = new Canceller();

    /**
     * Watch URL of the loaded video; null means no video is loaded, which blocks processing,
     * allows clipboard prefill and skips state saving.
     */
    public String   sourceUrl;

    public String   videoTitle;
    public double   videoDuration;
    public String   thumbUrl;
    public Bitmap   thumbnail;

    /**
     * Set by startFetch while a video-info lookup is in flight; startFetch returns early while it
     * is true.
     */
    public boolean fetchingVideoInfo;

    /**
     * Set around programmatic chip and HD switch changes in applyQualityOptions and
     * updatePremiumRows.
     */
    public boolean suppressChipEvents;

    /**
     * Set while updateCaptionLanguage checks a chip itself.
     */
    public boolean ignoreCaptionChange;

    /**
     * Timestamp of the last clipboard clip examined, -1 before any; on API 26 and later the same
     * clip is not examined twice.
     */
    public long lastClipTimestamp = -1L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds up to 12 clip thumbnails keyed by output path; LruCache counts each entry as size 1
     * unless sizeOf is overridden.
     */
    public final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(12);

    /**
     * Matches the lower-cased manufacturer and brand joined by a space, so either field naming the
     * family counts; Locale.US keeps the lower-casing independent of the device language.
     */
    public static boolean isOppoFamily() {
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus");
    }

    /**
     * Same matching as the method above, for another family of brand names.
     */
    public static boolean isXiaomiFamily() {
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");
    }

    /**
     * Null-tolerant; VIRTUAL_KEY gives the light tap feedback.
     */
    public static void performHaptic(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Order matters here. AppBootstrap.run precedes super.onCreate, and the launch and onboarding
     * checks finish the activity before any layout is inflated, so the code below can assume
     * finished onboarding and keys that pass validation. The method then binds views, restores
     * saved choices from "AppConfig", starts ads, restores the last project once per process,
     * reports a crash log from the previous session, and finally restores saved instance state or
     * handles a share intent.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppBootstrap.run();
        super.onCreate(savedInstanceState);

        // When the launch check fails, the activity closes without showing any UI.
        if (!ColorStateListCache.isLaunchAllowed(this)) {
            finish();
            return;
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE);
        // Onboarding runs again until it is marked done and both keys pass validation; this
        // activity finishes so it does not stay behind the onboarding screen.
        if (!prefs.getBoolean("is_onboarding_done", false)
                || !CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(this))
                || !CaptionSupport.isValidGroqKey(CaptionSupport.getGroqKey(this))) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        DrawableCache.applyWindowStyle(MainActivity.this);

        tabCreate = findViewById(R.id.tabCreate);
        tabSettings = findViewById(R.id.tabSettings);
        panelInput = findViewById(R.id.panelInput);
        logsPanel = findViewById(R.id.logsPanel);
        panelEnhance = findViewById(R.id.panelEnhance);
        findViewById(R.id.groupYt);
        layoutFetching = findViewById(R.id.layoutFetching);
        cardControls = findViewById(R.id.cardControls);
        layoutVideoInfo = findViewById(R.id.layoutVideoInfo);
        etYtUrl = findViewById(R.id.etYtUrlHome);
        tilUrl = findViewById(R.id.tilUrl);
        tvClipboardNotice = findViewById(R.id.tvClipboardNotice);
        tvFetching = findViewById(R.id.tvFetching);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        tvVideoDuration = findViewById(R.id.tvVideoDuration);
        tvSourceKind = findViewById(R.id.tvSourceKind);
        tvCaptionSummary = findViewById(R.id.tvCaptionSummary);
        tvStatus = findViewById(R.id.tvStatus);
        tvLoadingTip = findViewById(R.id.tvLoadingTip);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);
        tvProcTitle = findViewById(R.id.tvProcTitle);
        tvResultsWarn = findViewById(R.id.tvResultsWarn);
        cardError = findViewById(R.id.cardError);
        tvResultsTitle = findViewById(R.id.tvResultsTitle);
        tvResultsSub = findViewById(R.id.tvResultsSub);
        badgePro = findViewById(R.id.badgePro);
        ivVideoThumb = findViewById(R.id.ivVideoThumb);
        chipGroupShortsCount = findViewById(R.id.chipGroupShortsCount);
        chipGroupCategory = findViewById(R.id.chipGroupCategory);
        chipGroupFrame = findViewById(R.id.chipGroupFrame);
        chipCounts[0] = findViewById(R.id.chipCount1);
        chipCounts[1] = findViewById(R.id.chipCount2);
        chipCounts[2] = findViewById(R.id.chipCount3);
        chipCounts[3] = findViewById(R.id.chipCount4);
        chipCounts[4] = findViewById(R.id.chipCount5);
        chipCounts[5] = findViewById(R.id.chipCountAuto);
        switchCaptions = findViewById(R.id.switchCaptions);
        switchFaceTrack = findViewById(R.id.switchFaceTrack);
        tvFaceTrackSummary = findViewById(R.id.tvFaceTrackSummary);
        progressMain = findViewById(R.id.progressMain);
        tvEta = findViewById(R.id.tvEta);
        tvProcKicker = findViewById(R.id.tvProcKicker);
        tabHistory = findViewById(R.id.tabHistory);
        rvHistory = findViewById(R.id.rvHistory);
        historyEmpty = findViewById(R.id.historyEmpty);
        btnProcessRange = findViewById(R.id.btnProcessRange);
        rvClips = findViewById(R.id.rvClips);
        bottomNav = findViewById(R.id.bottomNav);
        tvAdsCount = findViewById(R.id.tvAdsCount);
        tvTimerCountdown = findViewById(R.id.tvTimerCountdown);
        tvPremiumStatus = findViewById(R.id.tvPremiumStatus);
        tvMaskedKeys = findViewById(R.id.tvMaskedKeys);
        tvGeminiKeyStatus = findViewById(R.id.tvGeminiKeyStatus);
        tvGroqKeyStatus = findViewById(R.id.tvGroqKeyStatus);
        tvHighSpeedStatus = findViewById(R.id.tvHighSpeedStatus);
        tvYtEngineSub = findViewById(R.id.btnUpdateYtEngineSub);
        progressAds = findViewById(R.id.progressAds);
        layoutAdProgress = findViewById(R.id.layoutAdProgress);
        cardHowToGetKeys = findViewById(R.id.cardHowToGetKeys);
        dotGeminiStatus = findViewById(R.id.dotGeminiStatus);
        dotGroqStatus = findViewById(R.id.dotGroqStatus);
        iconCrownHighSpeed = findViewById(R.id.iconCrownHighSpeed);
        switchHighSpeed = findViewById(R.id.switchHighSpeed);

        // Listeners are built with this activity and an integer code; the handling for each code
        // lives in the listener class.
        bottomNav.setOnItemSelectedListener(new ChipSelectionHandler(this, 6));
        bottomNav.setOnItemReselectedListener(new ChipSelectionHandler(this, 7));

        tilUrl.setEndIconOnClickListener(new MainActivityClickListener(this, 13));
        etYtUrl.setOnEditorActionListener(new EditorActionListener(this));
        findViewById(R.id.btnFetchYtHome).setOnClickListener(new MainActivityClickListener(this, 23));
        findViewById(R.id.btnClearSource).setOnClickListener(new MainActivityClickListener(this, 24));

        btnProcessRange.setOnClickListener(new MainActivityClickListener(this, 25));
        setTouchFeedback(btnProcessRange);
        setTouchFeedback(findViewById(R.id.btnFetchYtHome));

        // Starts at 1: the first count chip (one short) gets no click listener and is never
        // locked.
        for (int i = 1; i < SHORT_COUNT_OPTIONS_LENGTH; i++) {
            chipCounts[i].setOnClickListener(new ChipClickListener(this, i));
        }

        // The frame mode is stored as its enum name; an unknown stored name falls back to BLUR
        // because valueOf throws on it.
        FrameMode frameMode;
        try {
            frameMode = FrameMode.valueOf(getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getString("frame_mode", "BLUR"));
        } catch (Exception e) { frameMode = FrameMode.BLUR; }
        chipGroupFrame.check(frameMode == FrameMode.FILL ? R.id.chipFrameFill : frameMode == FrameMode.FIT ? R.id.chipFrameFit : R.id.chipFrameBlur);
        chipGroupFrame.setOnCheckedStateChangeListener(new ChipSelectionHandler(this, 2));

        ChipGroup aspectGroup = findViewById(R.id.chipGroupAspect);
        // Aspect codes used across this class: 1 is 9:16 portrait (also the fallback), 2 is 1:1
        // and 3 is 16:9.
        int aspectCode = AspectUtils.parseAspect(getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE)
                .getString("out_aspect", "PORTRAIT"));
        aspectGroup.check(aspectCode == 2 ? R.id.chipAspect11
                : aspectCode == 3 ? R.id.chipAspect169 : R.id.chipAspect916);
        aspectGroup.setOnCheckedStateChangeListener(new ChipSelectionHandler(this, 3));

        // Face tracking starts on only if the saved preference is on and access is held now, so an
        // expired unlock shows the switch off.
        switchFaceTrack.setChecked(getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("face_track", true)
                && CaptionSupport.hasFaceTrackAccess(this));
        switchFaceTrack.setOnCheckedChangeListener(new ToggleListener(this, 2));
        findViewById(R.id.rowFaceTrack).setOnClickListener(new MainActivityClickListener(this, 26));
        updateFrameLabel();

        // Same rule as face tracking: the saved preference must be on and caption access must be
        // held.
        switchCaptions.setChecked(getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("caption_enabled", true) && CaptionSupport.hasCaptionAccess(this));
        switchCaptions.setOnCheckedChangeListener(new ToggleListener(this, 1));
        findViewById(R.id.btnCaptionStyle).setOnClickListener(new MainActivityClickListener(this, 14));
        ChipGroup cgCapLang = findViewById(R.id.chipGroupCapLang);

        // The saved script chip is checked before the listener is attached, so restoring it does
        // not reach the listener.
        updateCaptionLanguage();
        cgCapLang.setOnCheckedStateChangeListener(new ChipSelectionHandler(this, 1));
        updateCaptionSummary();

        findViewById(R.id.btnCancel).setOnClickListener(new MainActivityClickListener(this, 15));
        findViewById(R.id.btnErrorClose).setOnClickListener(new MainActivityClickListener(this, 16));
        findViewById(R.id.btnErrorRetry).setOnClickListener(new MainActivityClickListener(this, 17));
        findViewById(R.id.btnErrorReport).setOnClickListener(new MainActivityClickListener(this, 18));
        findViewById(R.id.btnErrorFix).setOnClickListener(new MainActivityClickListener(this, 19));
        setTouchFeedback(findViewById(R.id.btnErrorRetry));
        setTouchFeedback(findViewById(R.id.btnErrorReport));

        findViewById(R.id.btnNewProject).setOnClickListener(new MainActivityClickListener(this, 20));
        findViewById(R.id.btnCaptionAll).setOnClickListener(new MainActivityClickListener(this, 21));
        findViewById(R.id.btnSaveAll).setOnClickListener(new MainActivityClickListener(this, 22));
        rvClips.setLayoutManager(new LinearLayoutManager(this));
        // Clip list adapter built with code 1; onJobChanged sets its items to the current project.
        clipAdapter = new ContentAdapter(this, 1);
        rvClips.setAdapter(clipAdapter);
        // No item animator, so notifyItemChanged after a save redraws the row without a change
        // animation.
        rvClips.setItemAnimator(null);

        findViewById(R.id.btnEditApiKeys).setOnClickListener(new MainActivityClickListener(this, 0));

        findViewById(R.id.rowPrivacy).setOnClickListener(new MainActivityClickListener(this, 4));
        findViewById(R.id.rowTerms).setOnClickListener(new MainActivityClickListener(this, 5));

        findViewById(R.id.cardGeminiKey).setOnClickListener(new MainActivityClickListener(this, 6));
        findViewById(R.id.cardGroqKey).setOnClickListener(new MainActivityClickListener(this, 7));
        findViewById(R.id.btnOpenGeminiUrl).setOnClickListener(new MainActivityClickListener(this, 8));
        findViewById(R.id.btnOpenGroqUrl).setOnClickListener(new MainActivityClickListener(this, 9));

        findViewById(R.id.btnWatchAdSettings).setOnClickListener(new MainActivityClickListener(this, 10));
        setTouchFeedback(findViewById(R.id.btnWatchAdSettings));

        // The premium rows may be absent from the layout; switchHd then stays null, and its later
        // uses check for null.
        View rowPremHd = findViewById(R.id.rowPremHd);
        if (rowPremHd != null) {
            switchHd = findViewById(R.id.switchHd);
            rowPremHd.setOnClickListener(new MainActivityClickListener(this, 27));
            switchHd.setOnCheckedChangeListener(new ToggleListener(this, 3));
            findViewById(R.id.rowPremCaptions).setOnClickListener(new MainActivityClickListener(this, 28));
            findViewById(R.id.rowPremFace).setOnClickListener(new MainActivityClickListener(this, 29));
            findViewById(R.id.rowPremShorts).setOnClickListener(new HistoryClickListener(this, 0));
            updatePremiumRows();
        }

        findViewById(R.id.btnUpdateYtEngine).setOnClickListener(new MainActivityClickListener(this, 11));
        findViewById(R.id.rowLogs).setOnClickListener(new MainActivityClickListener(this, 12));
        findViewById(R.id.rowBattery).setOnClickListener(new MainActivityClickListener(this, 1));
        TextView rowBatterySub = findViewById(R.id.rowBatterySub);
        // The battery row text reflects the optimization state at creation time only.
        if (rowBatterySub != null) rowBatterySub.setText(isBatteryRestricted()
                ? "Restricted by battery saver — tap to allow"
                : "Allowed ✓ keeps working with the screen off");
        findViewById(R.id.btnBugReportSettings).setOnClickListener(new MainActivityClickListener(this, 2));
        findViewById(R.id.btnHelpSettings).setOnClickListener(new MainActivityClickListener(this, 3));

        ChipGroup cgQuality = findViewById(R.id.chipGroupQuality);
        final int[] qIds = { R.id.chipQAuto, R.id.chipQ1080, R.id.chipQ720, R.id.chipQ480 };
        int saveQ = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getInt("video_quality", 0);
        // Stored quality 0..3 maps to Auto, 1080, 720 and 480; out-of-range values are clamped, so
        // 7 selects 480 and -2 selects Auto.
        cgQuality.check(qIds[Math.max(0, Math.min(3, saveQ))]);
        cgQuality.setOnCheckedStateChangeListener(new QualityChipListener(this, qIds));
        ChipGroup cgExport = findViewById(R.id.chipGroupExport);
        cgExport.setOnCheckedStateChangeListener(new ChipSelectionHandler(this, 0));
        // applyQualityOptions may reset a saved 1080 choice when HD access has lapsed, and
        // re-checks the groups with chip events suppressed.
        applyQualityOptions();

        switchHighSpeed.setOnCheckedChangeListener(new ToggleListener(this, 0));

        // The version text is cosmetic; any lookup failure leaves the layout's default text.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

            ((TextView) findViewById(R.id.tvAppVersion)).setText("Klipora " + pi.versionName + " • made for creators");
        } catch (Exception ignored) {}

        // Ads are not initialized when the build fingerprint is "robolectric", the value the
        // Robolectric test runtime reports; any initialization failure is only logged.
        if (!"robolectric".equals(Build.FINGERPRINT)) try {
            adInitTime = SystemClock.elapsedRealtime();
            adRequestCounter.incrementAndGet();
            UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, this);
        }
        catch (Throwable e) { AppLog.addEntry("Ads init: " + e.getClass().getSimpleName() + ": " + e.getMessage(), true); }

        // Restores the saved project once per process. The restored flag is read and set under the
        // FeatureFlags lock, so a later onCreate after recreation leaves the in-memory project
        // alone.
        FeatureFlags f = FeatureFlags.INSTANCE;
        synchronized (f) {
            if (!f.restored) {
                f.restored = true;
                if (f.project == null) {

                    // Legacy data is migrated before the current_project name is read.
                    VideoProject.migrateLegacyProject(MainActivity.this);
                    String projectName = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getString("current_project", null);
                    VideoProject restored = null;
                    File projectFile = (projectName != null) ? new File(VideoProject.projectsDir(this), projectName) : null;
                    if (projectFile != null && projectFile.exists()) restored = VideoProject.loadProject(projectFile);
                    // A project with no clips is not restored; a restored one gets state 1, not
                    // the results state 3, so the input panel shows first.
                    if (restored != null && !restored.clips.isEmpty()) {
                        f.project = restored;

                        f.state = 1;
                    }
                }
            }
        }
        // The crash log is removed from preferences before the dialog is built, so it is offered
        // once even if the user dismisses it.
        String crashLog = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getString("app_crash_log_data", null);
        if (crashLog != null) {
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().remove("app_crash_log_data").apply();
            if (!isFinishing()) {
                DialogBuilder builder = new DialogBuilder(this);
                DialogParams params = builder.params;
                params.title = "Klipora crashed last time";
                params.message = "The previous session closed unexpectedly.\n\nTap 'Send report' to email this error and the logs to the Klipora team.";
                builder.setPositiveButton("Send report", new RunnableClickListener(this, crashLog, 1));

                // The Retry button text is set only when currentRequest is an analyze request
                // (kind 1).
                String retryText = (currentRequest != null && currentRequest.kind == 1) ? "Retry" : null;
                MainDialogClickListener retryListener = new MainDialogClickListener(this, 1);
                params.neutralText = retryText;
                params.neutralListener = retryListener;
                builder.setNegativeButton("Dismiss", null);
                builder.show();
            }
        }

        AtomicHelper.applyTo(this);

        // Saved state takes precedence over the launch intent. After recreation the share intent
        // is not handled again, and the video is restored from the k29_ keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            String savedUrl = savedInstanceState.getString("k29_url");
            if (savedUrl != null && !savedUrl.isEmpty() && etYtUrl != null) {
                sourceUrl = savedUrl;
                videoTitle = savedInstanceState.getString("k29_title");
                videoDuration = savedInstanceState.getDouble("k29_dur", 0.0);
                thumbUrl = savedInstanceState.getString("k29_thumb");
                etYtUrl.setText(savedUrl);
                refreshProjectView();

                // fetchAudioLanguages clears selectedAudioLang, so the saved language is assigned
                // after that call; updateAudioLangChips then uses it as the preferred chip.
                String savedAudio = savedInstanceState.getString("k29_audio", "");
                fetchAudioLanguages(savedUrl);
                selectedAudioLang = savedAudio != null ? savedAudio : "";
                String videoId = YoutubeDownloader.extractVideoId(savedUrl);

                // The thumbnail bitmap is not kept in the bundle, so it is fetched again on a
                // named background thread, which is skipped under Robolectric.
                if (!"robolectric".equals(Build.FINGERPRINT)) new Thread(new TaskRunnable(this, videoId, 5, savedUrl), "thumb-restore").start();
            }
        } else {

            handleSendIntent(getIntent());
        }
    }

    /**
     * Every resource lookup of this activity goes through the context returned by
     * CaptionSupport.withScaledDensity.
     */
    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(CaptionSupport.withScaledDensity(base));
    }

    /**
     * A share arriving while the activity is already open takes the same path as the launch
     * intent.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSendIntent(intent);
    }

    /**
     * Acts only on ACTION_SEND text from which YoutubeDownloader.extractVideoId gets an id, and
     * never while a job runs. The text is normalised with toWatchUrl and placed in the field,
     * where startFetch reads it.
     */
    public final void handleSendIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (shared == null || YoutubeDownloader.extractVideoId(shared).isEmpty() || etYtUrl == null) return;
        if (FeatureFlags.INSTANCE.isRunning()) return;
        etYtUrl.setText(YoutubeDownloader.toWatchUrl(shared));
        startFetch();
    }

    /**
     * A clip counts as text if it offers plain text, HTML or a URI list and carries no image or
     * video type; a clip with both text and an image is rejected.
     */
    public static boolean isTextClip(ClipDescription d) {
        if (d == null) return false;
        return (d.hasMimeType("text/plain") || d.hasMimeType("text/html") || d.hasMimeType("text/uri-list"))
                && !d.hasMimeType("image/*") && !d.hasMimeType("video/*");
    }

    /**
     * Prefills the link field from the clipboard when the window gains focus, but only on the
     * visible Create tab, with an empty field, no loaded video and no running job. Every exception
     * is swallowed, and the field is left as it was.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        try {
            if (etYtUrl == null || etYtUrl.length() > 0 || sourceUrl != null
                    || FeatureFlags.INSTANCE.isRunning() || tabCreate.getVisibility() != View.VISIBLE) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) return;
            ClipDescription clipDesc = clipboard.getPrimaryClipDescription();
            if (!isTextClip(clipDesc)) return;
            // From API 26 each clip carries a timestamp; a clip already examined is skipped, so
            // clearing the field does not refill it from the same clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long clipTimestamp = clipDesc.getTimestamp();
                if (clipTimestamp == lastClipTimestamp) return;
                lastClipTimestamp = clipTimestamp;
            }
            // On API 31 and later, once system classification is complete, a ClipClassifier.score
            // below 0.3 rejects the clip before its text is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && clipDesc.getClassificationStatus() == ClipDescription.CLASSIFICATION_COMPLETE
                    && ClipClassifier.score(clipDesc) < 0.3f) return;
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null) return;
            String clipText = text.toString();
            String trimmed;
            boolean isYoutubeLink;
            if (clipText != null && !(trimmed = clipText.trim()).isEmpty() && trimmed.length() <= 200
                    && !trimmed.contains(" ") && !trimmed.contains("\n")) {
                isYoutubeLink = trimmed.matches("^https?://(www\\.|m\\.|music\\.)?(youtube\\.com/(watch\\?v=|shorts/|live/)|youtu\\.be/)[A-Za-z0-9_\\-]{11}([?&][A-Za-z0-9_\\-&=%+.]*)?$");
            } else {
                isYoutubeLink = false;
            }
            if (isYoutubeLink) {
                // The normalised watch URL goes into the field and the notice is shown; no fetch
                // is started here.
                etYtUrl.setText(YoutubeDownloader.toWatchUrl(text.toString().trim()));
                tvClipboardNotice.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Subscribes to job and log updates and applies the current job state at once, because changes
     * made while the activity was stopped were not delivered.
     */
    @Override public final void onStart() {
        super.onStart();
        FeatureFlags f = FeatureFlags.INSTANCE;
        f.listeners.add(this);
        onJobChanged(f);
        AppLog.listeners.add(this);
        refreshAdsState();

        // If job_alive is still true while no job is running, the previous job ended without
        // clearing the flag. The flag is cleared first so the notice appears once, and a retry
        // request is rebuilt from currentRequest or, failing that, from the last_request JSON.
        if (!f.isRunning() && getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("job_alive", false)) {
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("job_alive", false).apply();
            AppLog.addEntry("The previous job was stopped by the phone before it finished", true);
            JobRequest r = currentRequest;
            if (r == null) {
                String saved = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getString("last_request", "");
                // The parser mirrors the serializer in startJob. The kind name must be ANALYZE (1)
                // or CAPTION (2), and only an analyze request with a URL or a local URI is
                // rebuilt. Any parse failure, including an unknown frame name, leaves r null, so
                // the error card has no Retry button.
                try {
                    JSONObject json = new JSONObject(saved);
                    r = new JobRequest();
                    String kindName = json.optString("kind", "ANALYZE");
                    if (kindName == null) {
                        throw new NullPointerException("Name is null");
                    }
                    int kind;
                    if (kindName.equals("ANALYZE")) {
                        kind = 1;
                    } else {
                        if (!kindName.equals("CAPTION")) {
                            throw new IllegalArgumentException("No enum constant com.draronia.shortsmaker.core.JobManager.Kind."
                                    .concat(kindName));
                        }
                        kind = 2;
                    }
                    r.kind = kind;
                    if (kind == 1) {
                        r.url = json.optString("ytUrl", "");
                        // Empty strings stand for absent values in the stored JSON and are turned
                        // back into null here.
                        if (r.url.isEmpty()) r.url = null;
                        String localUri = json.optString("localUri", "");
                        Uri uri = localUri.isEmpty() ? null : Uri.parse(localUri);
                        r.localUri = uri;
                        if (r.url != null || uri != null) {
                            r.title = json.optString("title", "");
                            r.duration = json.optDouble("duration", 0.0);
                            r.thumbUrl = json.optString("thumbUrl", "");
                            r.count = json.optInt("count", 1);
                            r.category = StringBuild.parseCategory(json.optString("category", "OTHER"));
                            r.frame = FrameMode.valueOf(json.optString("frame", "BLUR"));
                            r.faceTrack = json.optBoolean("faceTrack", false);
                            r.aspect = AspectUtils.parseAspect(json.optString("aspect", "PORTRAIT"));
                            r.script = json.optString("script", "roman");
                            r.audioLang = json.optString("audioLang", "");
                            r.audioLangName = json.optString("audioLangName", "");
                            // Style and layout are stored only when captions were on, so their
                            // absence leaves these fields null.
                            if (json.has("style")) r.style = CaptionStyle.fromJson(json.getJSONObject("style"));
                            if (json.has("layout")) r.layout = CaptionLayout.fromJson(json.getJSONObject("layout"));
                        } else {
                            r = null;
                        }
                    } else {
                        r = null;
                    }
                } catch (Exception e) {
                    r = null;
                }
            }
            showErrorCard("Processing was stopped",
                    "Your phone closed Klipora in the background before the shorts were finished (battery saver). Tap \"Fix background settings\", then start again.",
                    r != null ? new RetryRunnable(this, r, 0) : null, true);
        }
        updateKeyStatus();

        // Startup work is posted instead of run inline; onStop removes it if the activity stops
        // before it runs.
        mainHandler.post(new StartupTask(this));
        // loadRewardedAd returns at once if ads are not initialized or an ad is already loaded or
        // loading.
        loadRewardedAd();
    }

    /**
     * Unsubscribes before super.onStop and drops every pending mainHandler callback, including a
     * startup task that has not run yet.
     */
    @Override public final void onStop() {
        FeatureFlags.INSTANCE.listeners.remove(this);
        AppLog.listeners.remove(this);
        mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * uiHandler is cleared here rather than in onStop, so an ad timeout or retry can still fire
     * while the activity is only stopped.
     */
    @Override
    public final void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        dismissAdDialog();
        super.onDestroy();
    }

    /**
     * Request code 77 is the caption studio started by openCaptionStudio; the caption switch is
     * re-read from the caption_enabled preference whatever the result code.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 77) {
            switchCaptions.setChecked(CaptionSupport.getAppPrefs(this).getBoolean("caption_enabled", true));
            updateCaptionSummary();
        }
    }

    /**
     * The pending action runs whatever the grant results are; it is cleared first so the action
     * can store a new one.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable pending = pendingPermissionAction;
        pendingPermissionAction = null;
        if (pending != null) pending.run();
    }

    /**
     * Nothing is saved when no video is loaded, so onCreate then finds no k29_url and restores
     * nothing.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String url = sourceUrl;
        if (url == null) return;
        outState.putString("k29_url", url);
        outState.putString("k29_title", videoTitle);
        outState.putDouble("k29_dur", videoDuration);
        outState.putString("k29_thumb", thumbUrl);
        outState.putString("k29_audio", selectedAudioLang);
    }

    /**
     * Dismiss failures are ignored, and the field is cleared either way.
     */
    public final void dismissAdDialog() {
        try { if (adDialog != null) adDialog.dismiss(); } catch (Throwable ignored) {}
        adDialog = null;
    }

    /**
     * The follow-up goes through runOnUiThread, which runs it at once when already on the main
     * thread and posts it otherwise.
     */
    @Override
    public final void onInitializationComplete() {
        runOnUiThread(new MainActivityAction(this, 1));
    }

    /**
     * Initialization failure is only logged.
     */
    @Override
    public final void onInitializationFailed(UnityAds.UnityAdsInitializationError e, String msg) {
        AppLog.addEntry("Ads unavailable: " + e + ": " + msg, true);

    }

    /**
     * Starts at most one load. It returns while the activity is finishing, before initialization,
     * or when an ad is already loaded or loading. adLoading is set before the call and reset here
     * only on an exception; AdLoadListener receives the start time t0.
     */
    public final void loadRewardedAd() {
        if (isFinishing() || isDestroyed()) return;
        boolean ready;
        try {
            ready = UnityAds.isInitialized();
        } catch (Throwable ignored) {

            return;
        }
        if (!ready || adLoaded || adLoading) return;
        adLoading = true;
        // A scheduled retry is removed because this load replaces it.
        uiHandler.removeCallbacks(adRetryTask);
        final long t0 = SystemClock.elapsedRealtime();
        try {
            adRequestCounter.incrementAndGet();
            UnityAds.load("Rewarded_Android", new AdLoadListener(this, t0));
        } catch (Throwable e) {
            adLoading = false;
            AppLog.addEntry("Ads load: " + e.getClass().getSimpleName() + ": " + e.getMessage(), true);
        }
    }

    /**
     * Shows the loaded ad for the pending reward. The timeout task and the loading dialog are
     * removed first, and adLoaded is cleared so the next request loads again. If show throws, the
     * pending reward is dropped and a new load starts.
     */
    public final void showRewardAd() {
        final Runnable onReward = pendingAdAction;
        if (onReward == null) return;
        uiHandler.removeCallbacks(adTimeoutTask);
        dismissAdDialog();
        adLoaded = false;
        try {
            adRequestCounter.incrementAndGet();
            UnityAds.show(this, "Rewarded_Android", new UnityAdsShowOptions(), new AdShowListener(this, onReward));
        } catch (Throwable e) {
            pendingAdAction = null;
            AppLog.addEntry("Ads show: " + e.getClass().getSimpleName(), true);
            showToast("Ad not available right now");
            loadRewardedAd();
        }
    }

    /**
     * Cancel and back both end the wait through their listeners; the dialog is kept in adDialog so
     * showRewardAd and onDestroy can close it.
     */
    public final void showAdLoading() {
        try {
            dismissAdDialog();
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "Loading ad…";
            params.message = "The reward unlocks after the ad.";
            builder.setNegativeButton("Cancel", new MainDialogClickListener(this, 0));
            params.cancelable = true;
            params.onCancel = new AdCancelListener(this);
            adDialog = builder.show();
        } catch (Throwable ignored) {}
    }

    /**
     * Allows one reward request at a time. If an ad is ready it shows at once. Otherwise the
     * loading dialog appears, the 15-second timeout is armed, any scheduled retry is cancelled and
     * its count reset, and a load starts.
     */
    public final void requestRewardAd(Runnable onReward) {
        if (pendingAdAction != null) {
            showToast("Loading ad…");
            return;
        }
        pendingAdAction = onReward;
        adShownFlag = false;
        boolean already = false;
        try { already = UnityAds.isInitialized() && adLoaded; } catch (Throwable ignored) {}
        if (already) {
            showRewardAd();
        } else {
            showAdLoading();
            uiHandler.postDelayed(adTimeoutTask, AD_LOAD_TIMEOUT_MS);
            if (adRetryCount > 0) { uiHandler.removeCallbacks(adRetryTask); adRetryCount = 0; }
            loadRewardedAd();
        }
    }

    /**
     * Draws one job update. The overall bar receives ten times the percent with a floor of 8, so
     * 0% gives 8 and 42% gives 420. Each of the five steps is shown as done, current or pending by
     * comparing its index with stageIndex, and skipped steps are hidden.
     */
    public final void updateProgressUi(FeatureFlags f) {
        boolean captionJob = f.jobType == 2;
        tvProcKicker.setText(captionJob ? "UPDATING CAPTIONS" : "CREATING YOUR SHORTS");
        String displayTitle =
                (f.title != null && !f.title.isEmpty()) ? f.title
                        : (videoTitle != null ? videoTitle : "Your video");
        tvProcTitle.setText(displayTitle);
        int uiTarget = Math.max(8, f.percent * 10);
        progressMain.setProgressCompat(uiTarget, true);
        tvProgressPercent.setText(f.percent + "%");
        String elapsed = "Elapsed " + formatDuration((System.currentTimeMillis() - f.startedAt) / 1000.0);
        // Remaining time appears only when positive; elapsed time is measured from f.startedAt in
        // wall-clock milliseconds.
        tvEta.setText(f.remainingSeconds > 0
                ? "About " + CoroutineIntrinsics.formatRemaining(f.remainingSeconds) + " left\n" + elapsed

                : elapsed);
        tvStatus.setText(f.statusLine);
        String tip = f.detailLine != null ? f.detailLine : "";
        // A negative stage fraction marks unknown progress. The current step's seconds are then
        // appended once at least 2 s have passed, so a detail "Working" at 7.8 s becomes "Working
        // (7s)".
        if (f.stageFraction[f.stageIndex] < 0) {
            double sec = f.stepSeconds(f.stageIndex);
            if (sec >= 2) tip = (tip.isEmpty() ? "" : tip + "  ") + "(" + (int) sec + "s)";
        }
        tvLoadingTip.setText(tip);
        tvLoadingTip.setVisibility(tip.isEmpty() ? View.GONE : View.VISIBLE);
        boolean captionsHere = captionJob || switchCaptions.isChecked();
        // Step views are found by id names built from the index with StringBuild.withPrefix and
        // resolved through getIdentifier, so the layout needs those ids for all five indexes.
        for (int i = 0; i < 5; i++) {
            findViewById(getResources().getIdentifier(StringBuild.withPrefix(i, "step"), "id", getPackageName()))
                    .setVisibility(f.stageSkipped[i] ? View.GONE : View.VISIBLE);
            if (f.stageSkipped[i]) continue;
            // State 2 is done, 1 is current and 0 is pending.
            int state = i < f.stageIndex ? 2 : (i == f.stageIndex ? 1 : 0);
            StepRingView dot = findViewById(getResources().getIdentifier(StringBuild.withPrefix(i, "stepDot"), "id", getPackageName()));
            View icon = findViewById(getResources().getIdentifier(StringBuild.withPrefix(i, "stepIcon"), "id", getPackageName()));
            TextView stepText = findViewById(getResources().getIdentifier(StringBuild.withPrefix(i, "stepText"), "id", getPackageName()));
            TextView meta = findViewById(getResources().getIdentifier(StringBuild.withPrefix(i, "stepMeta"), "id", getPackageName()));
            dot.setState(state);
            // The check icon pops in only on the update where it becomes visible, not on every
            // refresh.
            boolean appear = (state == 2) && icon.getVisibility() != View.VISIBLE;
            icon.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
            if (appear) {
                icon.setScaleX(0f); icon.setScaleY(0f);
                icon.animate().scaleX(1f).scaleY(1f).setDuration(320)
                        .setInterpolator(new OvershootInterpolator(2.2f)).start();
            }
            stepText.setTextColor(state == 2 ? 0xFFF4F4F8 : state == 1 ? 0xFFFFFFFF : 0xFF6B6B80);
            stepText.setTypeface(null, state == 1 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            double progress = f.stageFraction[i];
            if (state == 1) {
                if (progress < 0) {
                    // Unknown progress: let the ring simulate it from the step's start time and typical length.
                    long baseTime = f.stageStartedAt[i] > 0 ? f.stageStartedAt[i] : System.currentTimeMillis();
                    double typical = f.stageEstimate[i];
                    if (!(typical > 0)) typical = 20;
                    if (!dot.simulating || dot.progressStartTime != baseTime) {
                        dot.simulating = true;
                        dot.progressStartTime = baseTime;
                    }
                    dot.tauSeconds = Math.max(3.0, typical);
                    // Any running progress animation is cancelled so it does not compete with the
                    // simulated progress.
                    if (dot.animator != null) { dot.animator.cancel(); dot.animator = null; }
                    dot.postInvalidateOnAnimation();
                    meta.setText("");
                } else {

                    dot.setProgress(progress);
                    meta.setText(Math.round(progress * 100) + "%");
                }
                meta.setTextColor(0xFFB9A8FF);
            } else {
                // Finished steps show their duration: under 10 s with one decimal, so 4.26 becomes
                // "4.3s"; otherwise through formatDuration, so 75 becomes "1:15".
                double sec = f.stepSeconds(i);
                meta.setText(state == 2 && sec >= 0
                        ? (sec < 10 ? String.format(Locale.US, "%.1fs", sec) : formatDuration(sec)) : "");
                meta.setTextColor(0xFF6B6B80);
            }
        }

        ((TextView) findViewById(R.id.stepText3)).setText(captionsHere && !captionJob
                ? "Render shorts + captions" : "Render shorts");

        ((TextView) findViewById(R.id.stepText0)).setText("Download audio");

        ((TextView) findViewById(R.id.stepText4)).setText(
                currentRequest != null && currentRequest.kind == 2 && currentRequest.style == null
                        ? "Remove captions" : "Re-render with captions");
    }

    /**
     * Reacts to each job state change. While a job runs, the progress panel shows and the screen
     * is kept on. State 3 with a non-empty project is results mode and shows the clip list;
     * otherwise the input panel shows. Error text is cleared once shown, so a later notification
     * does not show it again.
     */
    @Override public final void onJobChanged(FeatureFlags f) {
        if (isFinishing()) return;
        boolean running = f.isRunning();
        VideoProject proj = f.project;
        boolean resultsMode = !running && f.state == 3 && proj != null && !proj.clips.isEmpty();
        setVisibleAnimated(logsPanel, running);
        setVisibleAnimated(panelInput, !running && !resultsMode);

        setVisibleAnimated(panelEnhance, resultsMode);
        if (running) {
            CaptionSupport.migrateV17Switches(this);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (running) {
            updateProgressUi(f);
            hideErrorCard();
        }
        // A long-press haptic marks the change from running to finished with results.
        if (wasProcessing && !running && f.state == 3) bottomNav.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        wasProcessing = running;
        if (resultsMode) {
            int n = proj.clips.size();
            tvResultsTitle.setText(n + (n == 1 ? " short is ready" : " shorts are ready"));
            tvResultsSub.setText(proj.title);
            // The adapter gets the project object itself, so it shows the project's current clip
            // list.
            clipAdapter.items = proj;
            clipAdapter.notifyDataSetChanged();
            String warn = f.notes;

            tvResultsWarn.setText(warn == null ? "" : "⚠ " + warn);
            tvResultsWarn.setVisibility(warn != null && !warn.isEmpty() ? View.VISIBLE : View.GONE);
            // A caption job (type 2) that finishes with error text shows a dialog instead of the
            // card, and the text is cleared first.
            if (f.jobType == 2 && f.errorText != null && !f.errorText.isEmpty()) {
                final String captionError = f.errorText;
                f.errorText = "";
                showErrorDialog("Captions failed", captionError);
            }
        }
        if (!running && tabHistory.getVisibility() == View.VISIBLE) refreshHistory();
        // For state 4 with error text, the error is consumed, the state is reset to 1, and a retry
        // is offered only for an analyze request. State 5 is a cancellation and is also reset to
        // 1.
        if (f.state == 4 && f.errorText != null && !f.errorText.isEmpty()) {
            final String jobError = f.errorText;
            f.errorText = "";
            f.state = 1;
            JobRequest req = currentRequest;
            showErrorCard("Couldn't create shorts", jobError, req != null && req.kind == 1 ? new RetryRunnable(this, req, 1) : null, false);
            bottomNav.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } else if (f.state == 5) {
            f.state = 1;
            showToast("Cancelled");
        }
    }

    /**
     * Ignored while fetchingVideoInfo is set. An input without a video id only sets the field error. The
     * URL is normalised before the background lookup.
     */
    public final void startFetch() {
        if (fetchingVideoInfo) return;
        String url = etYtUrl.getText() == null ? "" : etYtUrl.getText().toString();
        String id = YoutubeDownloader.extractVideoId(url);
        if (id.isEmpty()) {
            tilUrl.setError("Enter a valid video link");
            return;
        }
        tilUrl.setError(null);
        tvClipboardNotice.setVisibility(View.GONE);
        // The normalised URL, not the raw input, goes to the background lookup; nothing in this
        // method clears fetchingVideoInfo.
        final String finalUrl = YoutubeDownloader.toWatchUrl(url);

        fetchingVideoInfo = true;
        layoutFetching.setVisibility(View.VISIBLE);
        tvFetching.setText("Reading video info…");
        layoutVideoInfo.setVisibility(View.GONE);
        cardControls.setVisibility(View.GONE);
        // MainUiTask with code 5 runs the lookup off the main thread.
        new Thread(new MainUiTask(5, this, finalUrl)).start();
    }

    /**
     * Clears the language list and selection at once, which hides the chips, then starts a daemon
     * lookup thread. The previous lookup's canceller is flagged and a fresh one goes to the new
     * thread, so an older lookup can tell it has been replaced.
     */
    public final void fetchAudioLanguages(final String url) {
        audioLanguages = new ArrayList<>();
        selectedAudioLang = "";
        updateAudioLangChips(url);
        audioLoadCanceller.cancelled = true;
        final Canceller canceller = audioLoadCanceller = new Canceller();
        Thread t = new Thread(new TaskRunnable(this, url, canceller), "audio-langs");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Results for a URL that is no longer loaded are dropped, as are lists no longer than the
     * current one, so a later answer cannot shrink the choices; for example 3 languages replace 2,
     * but 2 do not replace 3.
     */
    public final void mergeAudioLanguages(String url, List<AudioLangOption> fromApi) {
        if (isFinishing() || url == null || !url.equals(sourceUrl)) return;
        if (fromApi.size() <= audioLanguages.size()) return;
        audioLanguages = new ArrayList<>(fromApi);
        updateAudioLangChips(url);
    }

    /**
     * Rebuilds the chips for the current URL only and hides the group when there are fewer than
     * two languages. The listener is detached while chips are rebuilt and checked, so the
     * programmatic check is not reported to it.
     */
    public final void updateAudioLangChips(String videoUrl) {
        View groupLayout = findViewById(R.id.groupAudioLang);
        ChipGroup langGroup = findViewById(R.id.chipGroupAudioLang);
        if (groupLayout == null || langGroup == null) return;
        if (audioLanguages.size() < 2 || videoUrl == null || !videoUrl.equals(sourceUrl)) {
            groupLayout.setVisibility(View.GONE);
            langGroup.removeAllViews();
            return;
        }
        String prefLang = selectedAudioLang.isEmpty() ? JsonFormatHelper.defaultLangCode(audioLanguages) : selectedAudioLang;
        langGroup.setOnCheckedStateChangeListener(null);
        langGroup.removeAllViews();
        int checkedId = -1;
        for (AudioLangOption a : audioLanguages) {
            Chip c = new Chip(this);
            c.setId(View.generateViewId());
            String chipLabel = a.label;
            if (a.original) {
                chipLabel = AspectUtils.suffix(chipLabel, " (original)");
            }
            String code = a.code;
            c.setText(chipLabel);
            c.setTag(code);
            c.setCheckable(true);
            langGroup.addView(c);
            // A chip whose code matches the preferred language is checked, and a later match
            // replaces an earlier one; until some chip matches, the first original-audio chip is
            // taken.
            if (code.equalsIgnoreCase(prefLang) || (checkedId == -1 && a.original)) {
                checkedId = c.getId();
            }
        }
        // With no match and no original, the first chip is checked.
        if (checkedId == -1 && langGroup.getChildCount() > 0) {
            checkedId = langGroup.getChildAt(0).getId();
        }
        langGroup.check(checkedId);
        langGroup.setOnCheckedStateChangeListener(new ChipSelectionHandler(this, 4));
        View selectedChip = langGroup.findViewById(checkedId);
        String chosenLang = (selectedChip != null && selectedChip.getTag() != null) ? selectedChip.getTag().toString() : "";
        // The default language is stored as an empty string, so empty means the default audio. For
        // example, when defaultLangCode returns en, picking en leaves selectedAudioLang "", while
        // picking hi stores "hi".
        selectedAudioLang = (chosenLang == null || chosenLang.isEmpty()
                || chosenLang.equalsIgnoreCase(JsonFormatHelper.defaultLangCode(audioLanguages))) ? "" : chosenLang;
        updateAudioHint();
        if (groupLayout.getVisibility() != View.VISIBLE)
            fadeInView(groupLayout);
    }

    /**
     * An empty selection shows the language count; otherwise the hint uses the chosen label from
     * currentAudioLang.
     */
    public final void updateAudioHint() {
        TextView tv = findViewById(R.id.tvAudioLangHint);
        if (tv == null) return;
        String name = currentAudioLang();
        tv.setText(selectedAudioLang.isEmpty()
                ? audioLanguages.size() + " audio languages • the shorts use the original audio"
                : AspectUtils.concat("Shorts use the ", name, " audio; captions are made from it"));
    }

    /**
     * Matches case-insensitively; returns "" when the selection is empty or not in the list.
     */
    public final String currentAudioLang() {
        for (AudioLangOption a : audioLanguages) {
            if (a.code.equalsIgnoreCase(selectedAudioLang)) return a.label;
        }
        return "";
    }

    /**
     * Checks run in a fixed order, and any check that stops the start returns. The order is: keys,
     * a loaded video, no running job, a locked short count, then one-time prompts for
     * notifications, the brand-specific background settings and battery optimization, and finally
     * caption access. A stored asked_ flag keeps each one-time prompt from showing again unless
     * the preferences are cleared.
     */
    public final void startProcessing() {
        if (!CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(this))
                || !CaptionSupport.isValidGroqKey(CaptionSupport.getGroqKey(this))) {
            showToast("Add your Gemini and Groq keys first");
            showKeysDialog();
            return;
        }
        if (sourceUrl == null) {
            showToast("Paste a video link first");
            return;
        }
        if (FeatureFlags.INSTANCE.isRunning()) {
            showToast("Already processing");
            return;
        }
        int chipId = chipGroupShortsCount.getCheckedChipId();
        boolean premium = CaptionSupport.hasPremium(this);
        int locked = -1;
        // Premium skips the lock check; otherwise a selected count chip other than the first that
        // is not unlocked in this process opens the unlock dialog.
        if (!premium) for (int i = 1; i < SHORT_COUNT_OPTIONS_LENGTH; i++) {
            if (chipCounts[i].getId() == chipId && !countUnlocked[i]) { locked = i; break; }
        }
        if (locked > 0) {
            showShortsUnlockDialog(locked, new MainActivityAction(this, 4));
            return;
        }
        // On API 33 and later the notification permission is requested once, and the result brings
        // the start back through pendingPermissionAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ColorStateListCache.checkPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
                && !getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("asked_notif", false)) {
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("asked_notif", true).apply();
            pendingPermissionAction = new MainActivityAction(this, 4);
            ColorStateListCache.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            return;
        }
        MainActivityAction go = new MainActivityAction(this, 4);
        // On this device family the prompt also sets asked_battery, so the generic battery prompt
        // does not follow it. Both buttons receive go.
        if (isOppoFamily() && !getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("asked_coloros", false)) {
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("asked_coloros", true).putBoolean("asked_battery", true).apply();
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "Keep processing in the background";
            params.message = "On OPPO / realme / OnePlus phones, so rendering keeps going with the screen off:\n\n"
                    + "1. App info › Battery usage › turn on \"Allow background activity\" "
                    + "(and \"Allow auto launch\").\n"
                    + "2. In Recent apps, lock Klipora (tap the ⋮ / pull down on its card › Lock).\n\n"
                    + "Tap Open settings, then come back — your job starts right away.";
            builder.setPositiveButton("Open settings", new ActionButtonListener(this, go, 0));
            builder.setNegativeButton("Later", new ActionCancelListener(0, go));
            params.cancelable = false;
            builder.show();
            return;
        }
        // The battery prompt appears only while optimization still applies, and its text adds an
        // extra step on the second brand family.
        if (!getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("asked_battery", false) && isBatteryRestricted()) {
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("asked_battery", true).apply();
            boolean xia = isXiaomiFamily();
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "Keep processing in the background";
            params.message = "So your shorts keep rendering with the screen off, allow Klipora to run without battery restrictions."
                    + (xia ? "\n\nOn Xiaomi / Redmi / POCO also set Battery saver → \"No restrictions\" and turn on Autostart." : "");
            builder.setPositiveButton("Allow", new ActionButtonListener(this, go, 1));
            builder.setNegativeButton("Later", new ActionCancelListener(1, go));
            params.cancelable = false;
            builder.show();
            return;
        }

        // With captions on but no access, the user chooses between an ad and starting without
        // captions, through MainDialogClickListener codes 3 and 4.
        if (switchCaptions.isChecked() && !CaptionSupport.hasCaptionAccess(this)) {
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "Captions need 1 ad";
            params.message = "1 ad adds captions to this video. Or create the shorts without captions.";
            builder.setPositiveButton("Watch ad", new MainDialogClickListener(this, 3));
            builder.setNegativeButton("Without captions", new MainDialogClickListener(this, 4));
            builder.show();
            return;
        }
        // Quality options are applied again just before the start, so a lapsed HD unlock is reset
        // to Auto first.
        applyQualityOptions();
        startJob();
    }

    /**
     * Builds the job request from the screen, stores it as JSON and hands it to ProcessingService.
     * The stored last_request is what onStart reads back after the job is killed, so its field
     * names and enum names must stay in step with that parser.
     */
    public final void startJob() {
        JobRequest req = new JobRequest();
        req.kind = 1;
        req.url = sourceUrl;

        req.audioLang = selectedAudioLang;
        req.audioLangName = currentAudioLang();
        req.title = videoTitle;
        req.duration = videoDuration;
        req.thumbUrl = thumbUrl;

        int cc = chipGroupShortsCount.getCheckedChipId();
        int count = 1;
        // The checked count chip decides the count. An allowed chip maps through
        // SHORT_COUNT_OPTIONS, with auto (0) becoming 3. A chip that is locked here snaps the
        // group back to one short, and the count stays 1.
        for (int i = 0; i < SHORT_COUNT_OPTIONS_LENGTH; i++) {
            if (chipCounts[i].getId() == cc) {
                if (i == 0 || CaptionSupport.hasPremium(this) || countUnlocked[i]) {
                    count = SHORT_COUNT_OPTIONS[i] > 0
                            ? SHORT_COUNT_OPTIONS[i] : 3;
                } else chipGroupShortsCount.check(R.id.chipCount1);
                break;
            }
        }
        req.count = count;
        int categoryChipId = chipGroupCategory.getCheckedChipId();
        // Category codes: podcast 1, movies 2, gaming 3, anything else 4.
        req.category = categoryChipId == R.id.chipPodcast ? 1 : categoryChipId == R.id.chipMovies ? 2
                : categoryChipId == R.id.chipGaming ? 3 : 4;
        req.frame = selectedFrameMode();
        // Face tracking is sent only when the switch is on and access still holds at start time.
        req.faceTrack = switchFaceTrack != null && switchFaceTrack.isChecked()
                && CaptionSupport.hasFaceTrackAccess(this);
        req.aspect = selectedAspectCode();
        // Style, layout and script are set only with captions on; the layout depends on the chosen
        // aspect.
        if (switchCaptions.isChecked()) {
            req.style = CaptionSupport.loadCaptionStyle(this);
            req.layout = CaptionSupport.loadCaptionLayout(this, req.aspect);
            req.script = CaptionSupport.getCaptionScript(this);
        }
        hideErrorCard();
        currentRequest = req;

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit();
        String requestJson = "";
        try {
            JSONObject json = new JSONObject();
            String kindName;
            // Kind codes map to the names onStart parses. Any other code throws, the catch leaves
            // requestJson empty, and onStart then cannot parse it and offers no retry.
            if (req.kind == 1) {
                kindName = "ANALYZE";
            } else if (req.kind == 2) {
                kindName = "CAPTION";
            } else {
                throw new NullPointerException();
            }
            json.put("kind", kindName)
                    .put("ytUrl", req.url == null ? "" : req.url)
                    .put("localUri", req.localUri == null ? "" : req.localUri.toString())
                    .put("title", req.title == null ? "" : req.title)
                    .put("duration", req.duration)
                    .put("thumbUrl", req.thumbUrl == null ? "" : req.thumbUrl)
                    .put("count", req.count)
                    .put("category", StringBuild.categoryName(req.category))
                    .put("frame", req.frame.name())
                    .put("faceTrack", req.faceTrack)
                    .put("aspect", AspectUtils.aspectName(req.aspect))
                    .put("script", req.script == null ? "" : req.script)
                    .put("audioLang", req.audioLang == null ? "" : req.audioLang)
                    .put("audioLangName", req.audioLangName == null ? "" : req.audioLangName);
            if (req.style != null) json.put("style", req.style.toJson());
            if (req.layout != null) json.put("layout", req.layout.toJson());
            requestJson = json.toString();
        } catch (Exception ignored) {}
        // The request is stored before the service starts, so it is saved even if the process dies
        // right after.
        editor.putString("last_request", requestJson).apply();
        performHaptic(btnProcessRange);
        // A false return means a job is already running; the shared title is set only when the
        // start is accepted.
        if (!ProcessingService.startJob(this, req)) {
            showToast("Already processing");
        } else {
            FeatureFlags.INSTANCE.title = videoTitle != null ? videoTitle : "";
        }
    }

    public final void showCaptionUnlockDialog(Runnable onGranted) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Unlock captions";
        params.message = "Captions are a premium feature. Watch one short ad to add captions (every style) to your next video. PRO unlocks them for 24 hours.";
        // The reward callback goes to the Watch ad button; Not now has no action.
        builder.setPositiveButton("Watch ad", new RunnableClickListener(this, onGranted, 2));
        builder.setNegativeButton("Not now", null);
        builder.show();
    }

    public final void showFaceTrackUnlockDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Unlock AI face tracking";
        params.message = "AI face tracking is a premium feature for podcasts. Watch one short ad to use it on your next podcast. PRO (10 ads) makes it unlimited for 24 hours.";
        // MainDialogClickListener code 2 handles the Watch ad choice.
        builder.setPositiveButton("Watch ad", new MainDialogClickListener(this, 2));
        builder.setNegativeButton("Not now", null);
        builder.show();
    }

    /**
     * Index -1 opens the studio for the upcoming job; any other index opens a finished clip. A
     * clip needs either captions paid on the project or caption access; otherwise the unlock
     * dialog runs first and comes back through MainTaskRunnable. For -1, the thumbnail, frame mode
     * and aspect are handed over through static fields before the start, and the result returns as
     * request code 77.
     */
    public final void openCaptionStudio(int clipIndex) {
        VideoProject proj = FeatureFlags.INSTANCE.project;
        if (clipIndex != -1 && (proj == null || !proj.captionsPaid) && !CaptionSupport.hasCaptionAccess(this)) {
            showCaptionUnlockDialog(new MainTaskRunnable(this, clipIndex, 2));
            return;
        }
        if (clipIndex == -1) {
            CaptionStudioActivity.pendingBitmap = thumbnail;
            CaptionStudioActivity.pendingFrameMode = selectedFrameMode();
            CaptionStudioActivity.pendingAspectCode = selectedAspectCode();
        }
        startActivityForResult(new Intent(this, CaptionStudioActivity.class).putExtra("clip", clipIndex), 77);
    }

    /**
     * Maps the saved script to its chip: deva to chipCapHi, en to chipCapEn, anything else to the
     * roman chip. The chip is checked only when it differs, with ignoreCaptionChange set
     * meanwhile.
     */
    public final void updateCaptionLanguage() {
        ChipGroup cg = findViewById(R.id.chipGroupCapLang);
        if (cg == null) return;
        String script = CaptionSupport.getCaptionScript(this);
        int want = "deva".equals(script) ? R.id.chipCapHi
                : "en".equals(script) ? R.id.chipCapEn
                : R.id.chipCapRoman;
        if (cg.getCheckedChipId() != want) {
            ignoreCaptionChange = true;
            cg.check(want);
            ignoreCaptionChange = false;
        }
    }

    public final void show1080Unlock() {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Unlock 1080p HD";
        params.message = "Watch one short ad to export in 1080p HD for 1 hour. PRO unlocks it for 24 hours.";
        // MainDialogClickListener code 5 handles the Watch ad choice.
        builder.setPositiveButton("Watch ad", new MainDialogClickListener(this, 5));
        builder.setNegativeButton("Not now", null);
        builder.show();
    }

    /**
     * High-speed download is locked: one ad unlocks it for an hour, then onGranted runs.
     */
    public final void showHighSpeedUpgrade(Runnable onGranted) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Unlock high-speed download";
        params.message = "Without it, videos download at up to 3 MB/s. Watch one short ad to download at full speed for 1 hour. PRO unlocks it for 24 hours.";
        builder.setPositiveButton("Watch ad", new RunnableClickListener(this, onGranted, 3));
        builder.setNegativeButton("Not now", null);
        builder.show();
    }

    /**
     * A premium switch shows green while it is on.
     */
    public static void styleToggle(CompoundButton toggle) {
        if (!(toggle instanceof MaterialSwitch)) return;
        MaterialSwitch s = (MaterialSwitch) toggle;
        ColorStateList current = s.getTrackTintList();
        // Keeps the existing unchecked colour, read from the current tint for the unchecked state;
        // with no tint a dark default is used, and the checked state gets green.
        int off = current == null ? 0xFF2A2A3B
                : current.getColorForState(new int[]{-android.R.attr.state_checked}, current.getDefaultColor());
        s.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{0xFF22C55E, off}));
    }

    /**
     * Reads the stored quality, resets 1080 (value 1) to Auto (0) when HD access has lapsed and
     * writes that back, then syncs both chip groups, the labels and the HD switch.
     * suppressChipEvents covers the programmatic checks and is cleared in finally even if a view
     * lookup throws.
     */
    public final void applyQualityOptions() {
        suppressChipEvents = true;
        try {
            int saveQ = CaptionSupport.getAppPrefs(this).getInt("video_quality", 0);
            if (saveQ == 1 && !CaptionSupport.hasHdAccess(this)) {
                getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putInt("video_quality", 0).apply();
                saveQ = 0;
            }
            final int[] qIds = { R.id.chipQAuto, R.id.chipQ1080, R.id.chipQ720, R.id.chipQ480 };
            ((ChipGroup) findViewById(R.id.chipGroupQuality)).check(qIds[Math.max(0, Math.min(3, saveQ))]);
            ((ChipGroup) findViewById(R.id.chipGroupExport)).check(saveQ == 1 ? R.id.chipExp1080 : R.id.chipExp720);
            boolean hd = CaptionSupport.hasHdAccess(this);
            ((Chip) findViewById(R.id.chipExp1080)).setChipIconVisible(!hd);
            ((Chip) findViewById(R.id.chipExp720)).setText(saveQ == 3 ? "480p" : "720p • fast");
            ((Chip) findViewById(R.id.chipQ1080)).setText(hd ? "1080p HD" : "1080p HD 🔒");
            if (switchHd != null) switchHd.setChecked(saveQ == 1);
        } finally {
            suppressChipEvents = false;
        }
    }

    /**
     * Any row id other than shorts, HD or captions is treated as the face row. Text is set only
     * when it changes, and the state icon shows a green check or an amber lock.
     */
    public final void setPremiumRow(String text, int rowId, boolean positive) {
        int subId = rowId == R.id.rowPremShorts ? R.id.rowPremShortsSub
                : rowId == (R.id.rowPremHd) ? R.id.rowPremHdSub
                : rowId == (R.id.rowPremCaptions) ? R.id.rowPremCaptionsSub
                : R.id.rowPremFaceSub;
        int stateId = rowId == R.id.rowPremShorts ? R.id.rowPremShortsState
                : rowId == (R.id.rowPremHd) ? R.id.rowPremHdState
                : rowId == (R.id.rowPremCaptions) ? R.id.rowPremCaptionsState
                : R.id.rowPremFaceState;
        TextView sub = findViewById(subId);
        ImageView state = findViewById(stateId);
        if (sub != null && !text.contentEquals(sub.getText())) sub.setText(text);
        if (state != null) {
            state.setImageResource(positive ? R.drawable.ic_v_check : R.drawable.ic_v_lock);
            state.setImageTintList(ColorStateList.valueOf(positive ? 0xFF22C55E : 0xFFF59E0B));
            state.setContentDescription(positive ? "Unlocked" : "Locked");
        }
    }

    /**
     * Does nothing without the premium rows. Builds each row's text from premium status,
     * per-process count unlocks, remaining HD time and stored credits.
     */
    public final void updatePremiumRows() {
        if (findViewById(R.id.rowPremHd) == null) return;
        boolean pro = CaptionSupport.hasPremium(this);

        StringBuilder extra = new StringBuilder();
        // Lists the unlocked counts; with indexes 2 and 5 unlocked, the text reads "3, auto".
        for (int i = 1; i < SHORT_COUNT_OPTIONS_LENGTH; i++) {
            if (countUnlocked[i]) {
                if (extra.length() > 0) extra.append(", ");
                extra.append(SHORT_COUNT_OPTIONS[i] == 0 ? "auto" : String.valueOf(SHORT_COUNT_OPTIONS[i]));
            }
        }
        boolean shortsOk = pro || extra.length() > 0;
        setPremiumRow(pro ? "Unlocked with PRO"
                        : extra.length() > 0 ? "Unlocked now: " + extra + " • others 1 ad each"
                        : "1 ad each, for this session",
                R.id.rowPremShorts, shortsOk);

        long hdMs = CaptionSupport.getHdRemainingMillis(this);
        int captionCredits = CaptionSupport.getCaptionCredits(this);
        boolean hdActive = CaptionSupport.getAppPrefs(this).getInt("video_quality", 0) == 1

                && CaptionSupport.hasHdAccess(this);
        boolean hdOK = CaptionSupport.hasHdAccess(this);
        String hdLine;
        if (pro) hdLine = hdActive ? "On • unlimited with PRO" : "Unlocked with PRO";
        else if (hdMs > 0) {
            // Remaining HD time in whole minutes, never below 1: 7 500 000 ms gives 125 min, shown
            // as "2 h 5 min", and 30 000 ms shows "1 min".
            long m = Math.max(1, hdMs / 60_000);
            hdLine = (hdActive ? "On • " : "Unlocked • ")
                    + (m >= 60 ? (m / 60) + " h " + (m % 60) + " min" : m + " min") + " left";
        } else hdLine = "Off • 1 ad unlocks 1 hour";
        setPremiumRow(hdLine, R.id.rowPremHd, hdOK);
        // The switch is set to match hdActive, with suppressChipEvents set around the change.
        if (switchHd != null && switchHd.isChecked() != hdActive) {
            suppressChipEvents = true;
            switchHd.setChecked(hdActive);
            suppressChipEvents = false;
        }

        boolean capOK = CaptionSupport.hasCaptionAccess(this);
        setPremiumRow(pro ? "Unlocked with PRO"
                        : captionCredits > 0 ? "Unlocked for your next " + (captionCredits > 1 ? captionCredits + " videos" : "video")

                        : "1 ad = captions on 1 video",
                R.id.rowPremCaptions, capOK);

        int facePodcasts = CaptionSupport.getAppPrefs(this).getInt("face_track_credits", 0);
        boolean faceOK = CaptionSupport.hasFaceTrackAccess(this);
        setPremiumRow(pro ? "Unlocked with PRO (unlimited)"
                        : facePodcasts > 0 ? facePodcasts + " podcast" + (facePodcasts > 1 ? "s" : "") + " unlocked"
                        : "1 ad = your next podcast",
                R.id.rowPremFace, faceOK);
    }

    /**
     * Refreshes the caption line. Without caption access, the switch is forced off, the language
     * chips are hidden and the style button stays enabled. With access, the line lists style,
     * animation and script, plus the remaining credits; premium sets credits to -1, so no count is
     * shown.
     */
    public final void updateCaptionSummary() {
        updateCaptionLanguage();
        CaptionStyle cs = CaptionSupport.loadCaptionStyle(this);
        // Animation ordinals 0, 3, 4 and 5 have their own names; any other ordinal shows as
        // word-by-word highlight.
        int animIndex = AspectUtils.animationOrdinal(cs.mode);
        String anim = animIndex == 0 ? "line by line"
                : animIndex == 3 ? "karaoke fill"
                : animIndex == 4 ? "highlight box"
                : animIndex == 5 ? "word reveal"
                : "word-by-word highlight";
        if (!CaptionSupport.hasCaptionAccess(this)) {
            if (switchCaptions.isChecked()) switchCaptions.setChecked(false);
            tvCaptionSummary.setText("Premium • 1 ad = captions on 1 video");
            View capLang0 = findViewById(R.id.chipGroupCapLang);
            if (capLang0 != null) capLang0.setVisibility(View.GONE);
            findViewById(R.id.btnCaptionStyle).setEnabled(true);
            return;
        }
        View capLang = findViewById(R.id.chipGroupCapLang);
        if (capLang != null) capLang.setVisibility(switchCaptions.isChecked() ? View.VISIBLE : View.GONE);
        int credits = CaptionSupport.hasPremium(this) ? -1 : CaptionSupport.getCaptionCredits(this);
        tvCaptionSummary.setText(switchCaptions.isChecked()
                ? cs.name + " • " + anim + " • " + CaptionSupport.languageName(CaptionSupport.getCaptionScript(this))
                + (credits > 0 ? " • " + credits + " video" + (credits > 1 ? "s" : "") + " unlocked" : "")
                : "Off — shorts without captions");
        findViewById(R.id.btnCaptionStyle).setEnabled(switchCaptions.isChecked());
    }

    public final void sendEmail(String subject, String body) {
        String to = "support@mail.example";
        // Address, subject and body are encoded into the mailto URI and also passed as extras;
        // with no email app, a toast gives the address instead.
        Uri uri = Uri.parse("mailto:" + Uri.encode(to)
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body));
        try {
            Intent chooser = Intent.createChooser(
                    new Intent(Intent.ACTION_SENDTO, uri)
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                            .putExtra(Intent.EXTRA_SUBJECT, subject)
                            .putExtra(Intent.EXTRA_TEXT, body), "Send email");
            startActivity(chooser);
        } catch (Exception e) {
            showToast("No email app found. Email: " + to);
        }
    }

    /**
     * count is a chip index, not a number of shorts: index 2 gives "Unlock 3 shorts" and index 5
     * gives "Unlock Auto shorts".
     */
    public final void showShortsUnlockDialog(int count, MainActivityAction onGranted) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Unlock " + shortsLabel(count);
        params.message = "Watch one short ad to unlock " + shortsLabel(count) + " for this session. (Watch 10 ads for 24-hour PRO.)";
        builder.setPositiveButton("Watch ad", new ConfirmClickListener(this, count, onGranted));
        builder.setNegativeButton("Not now", null);
        builder.show();
    }

    public static String shortsLabel(int chipIdx) {
        int n = SHORT_COUNT_OPTIONS[chipIdx];
        return n == 0 ? "Auto shorts" : n + " shorts";
    }

    public final void showErrorDialog(String title, String message) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = title;
        // A null message shows as Unknown error, while the report listener gets the message as
        // passed.
        params.message = message != null ? message : "Unknown error";
        builder.setPositiveButton("OK", null);
        BugReportListener reportListener = new BugReportListener(this, title, message, 1);
        params.neutralText = "Report bug";
        params.neutralListener = reportListener;
        builder.show();
    }

    /**
     * Shows the error card on the Create tab and keeps the title, message and retry for the card's
     * buttons. The fix button appears when battery is true or when the message contains
     * background, battery or killed, in any letter case.
     */
    public final void showErrorCard(String title, String message,
                               Runnable retry, boolean battery) {
        errorTitle = title;
        errorMessage = message != null ? message : "Unknown error";
        errorRetryAction = retry;
        ((TextView) findViewById(R.id.tvErrorTitle)).setText(title);
        ((TextView) findViewById(R.id.tvErrorMsg)).setText(errorMessage);
        findViewById(R.id.btnErrorRetry).setVisibility(retry != null ? View.VISIBLE : View.GONE);
        boolean fixVisible = battery || errorMessage.toLowerCase(Locale.US).contains("background")
                || errorMessage.toLowerCase(Locale.US).contains("battery")
                || errorMessage.toLowerCase(Locale.US).contains("killed");
        findViewById(R.id.btnErrorFix).setVisibility(fixVisible ? View.VISIBLE : View.GONE);

        // Switches to the Create tab first if it is hidden.
        if (tabCreate.getVisibility() != View.VISIBLE)
            bottomNav.setSelectedItemId(R.id.nav_create);
        // Each show raises errorCount and cancels running animations; the card is hidden and then
        // faded in, so its entrance starts over.
        errorCount++;
        errorCardHidden = false;
        cardError.animate().cancel();
        cardError.setVisibility(View.GONE);
        fadeInView(cardError);
        ((NestedScrollView) tabCreate).smoothScrollTo(0, 0);
    }

    /**
     * Starts at most one 160 ms fade-out of a visible card. errorCount is handed to the end action
     * as a generation; showErrorCard raises it, so a card shown during the fade has a different
     * number.
     */
    public final void hideErrorCard() {
        if (cardError == null || cardError.getVisibility() != View.VISIBLE || errorCardHidden) return;
        errorCardHidden = true;
        final int gen = errorCount;
        cardError.animate().alpha(0f).setDuration(160).withEndAction(new MainTaskRunnable(this, gen, 0)).start();
    }

    /**
     * Any failure, including a missing service, is ignored.
     */
    public final void copyToClipboard(String label, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        } catch (Exception ignored) {}
    }

    /**
     * Copies one clip into the public Movies collection under a subfolder. Below API 29 write
     * permission is needed first; without it the method asks and comes back through
     * pendingPermissionAction. On success the clip is marked saved, the project is stored and the
     * row redrawn; failures are logged.
     */
    public final void saveClipToGallery(int index, boolean showToastOnDone) {
        VideoProject proj = FeatureFlags.INSTANCE.project;
        if (proj == null || index < 0 || index >= proj.clips.size()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ColorStateListCache.checkPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = new SaveClipRunnable(this, index, showToastOnDone);
            ColorStateListCache.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            return;
        }
        ShortItem clip = (ShortItem) proj.clips.get(index);
        // Builds the file name: the title is stripped to letters, digits, spaces, underscores and
        // dashes, cut to 40 characters, spaces become underscores, then the one-based index and
        // epoch seconds follow. Index 2 of "My Vlog! #1" gives My_Vlog_1_short3_<seconds>.mp4. An
        // empty result uses the default name.
        String safe = (proj.title != null ? proj.title : "Klipora").replaceAll("[^A-Za-z0-9 _-]", "").trim();
        if (safe.length() > 40) safe = safe.substring(0, 40).trim();
        if (safe.isEmpty()) safe = "Klipora";
        String fileName = safe.replace(' ', '_') + "_short" + (index + 1) + "_" + (System.currentTimeMillis() / 1000) + ".mp4";
        boolean ok = false;
        try {
            if (clip.file() != null && clip.file().exists()) {
                File clipFile = clip.file();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Klipora");
                    // IS_PENDING hides the entry from other apps until it is cleared after a
                    // complete copy.
                    cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                    Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                    if (uri != null) {
                        boolean copied = false;
                        try (OutputStream os = getContentResolver().openOutputStream(uri);
                             InputStream is = new FileInputStream(clipFile)) {
                            if (os != null) {
                                // Copies through a 128 KB buffer; read returns -1 at end of file,
                                // which ends the loop.
                                byte[] buf = new byte[128 * 1024]; int n;
                                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                                copied = true;
                            }
                        }
                        if (copied) {
                            cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                            getContentResolver().update(uri, cv, null, null);
                            ok = true;
                        }
                    }
                } else {
                    // Below API 29 the file goes straight into the public Movies directory and is
                    // then passed to the media scanner so gallery apps list it.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Klipora");
                    if (dir.exists() || dir.mkdirs()) {
                        File outFile = new File(dir, fileName);
                        try (InputStream is = new FileInputStream(clipFile);
                             OutputStream os = new FileOutputStream(outFile)) {
                            byte[] buf = new byte[128 * 1024]; int n;
                            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                        }
                        MediaScannerConnection.scanFile(this,
                                new String[]{outFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                        ok = true;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.addEntry("Save to gallery failed: " + e.getMessage(), true);
        }
        if (ok) {
            clip.saved = true;
            proj.save(this);
            clipAdapter.notifyItemChanged(index);
        }
        if (showToastOnDone) {
            showToast(ok ? "Saved to Gallery • Movies/Klipora"
                    : "Couldn't save — check storage space/permission");
        }
    }

    /**
     * Saves every clip and counts the successes. The saved flag is cleared before each attempt so
     * success can be seen, and set again if an earlier save existed but this one failed; with 4
     * clips of which 3 copy, the toast reads 3 of 4.
     */
    public final void saveAllToGallery() {
        VideoProject proj = FeatureFlags.INSTANCE.project;
        if (proj == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ColorStateListCache.checkPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = new MainActivityAction(this, 6);
            ColorStateListCache.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            return;
        }
        int saved = 0;
        for (int i = 0; i < proj.clips.size(); i++) {
            ShortItem clip = (ShortItem) proj.clips.get(i);
            boolean already = clip.saved;
            clip.saved = false;

            saveClipToGallery(i, false);
            if (clip.saved) saved++; else if (already) clip.saved = true;
        }
        showToast(saved + " of " + proj.clips.size() + " saved to Movies/Klipora");
    }

    /**
     * The report is copied to the clipboard before the email intent, so the text is still
     * available if no email app opens.
     */
    public final void showBugReport(String errorTitle, String errorMessage) {
        String deviceInfo = buildDeviceInfo();
        String appVersion = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception ignored) {}
        String body = "Hi Klipora Team,\n\n"
                + "I hit this error:\n\n"
                + "=== DEVICE & VIDEO ===\n"
                + deviceInfo
                + "App: " + appVersion + "\n"
                + "Video: " + (videoTitle != null ? videoTitle : "N/A") + "\n"
                + "URL: " + (sourceUrl != null ? sourceUrl : "N/A") + "\n\n"
                + "=== ERROR ===\n"
                + (errorTitle != null ? errorTitle + "\n" : "")
                + (errorMessage != null ? errorMessage : "") + "\n\n"
                + "=== LOGS ===\n"
                + AppLog.getLogText() + "\n";
        copyToClipboard("Bug Report", body);
        sendEmail("Klipora - Bug Report", body);
    }

    /**
     * The yt-dlp version is asked for only after the engine has started; any error leaves
     * "unknown".
     */
    public final String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append(", SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("yt-dlp: ");
        String version = "unknown";
        try {
            version = YoutubeDownloader.engineStarted ?

                    YoutubeDL.getInstance().version(getApplicationContext()) : "starting…";
        } catch (Throwable ignored) {}
        sb.append(version);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds the adapter, buttons and stored sort once. On every call it updates the sort label
     * and reloads on a background thread with the sort index 0 to 3.
     */
    public final void refreshHistory() {
        if (historyAdapter == null) {
            rvHistory.setLayoutManager(new LinearLayoutManager(this));
            historyAdapter = new ContentAdapter(this, 2);
            rvHistory.setAdapter(historyAdapter);
            findViewById(R.id.btnHistoryCreate).setOnClickListener(new HistoryClickListener(this, 4));
            ((MaterialButton) findViewById(R.id.btnHistorySort)).setOnClickListener(new HistoryClickListener(this, 5));
            historySort = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getInt("history_sort", 0);
        }
        String[] sorts = {"Newest", "Oldest", "Most shorts", "A–Z"};
        ((MaterialButton) findViewById(R.id.btnHistorySort)).setText(sorts[historySort]);
        int mode = historySort;
        new Thread(new MainTaskRunnable(this, mode, 1)).start();
    }

    /**
     * Fills the video card from the fields and preselects three shorts for premium users, one
     * otherwise.
     */
    public final void refreshProjectView() {
        tvSourceKind.setText("VIDEO LINK");
        tvVideoTitle.setText(videoTitle);
        tvVideoDuration.setText(formatDuration(videoDuration));
        if (thumbnail != null) {
            ivVideoThumb.setImageBitmap(thumbnail);
        } else {
            ivVideoThumb.setImageDrawable(null);
        }
        fadeInView(layoutVideoInfo);
        fadeInView(cardControls);
        refreshAdsState();
        chipGroupShortsCount.check(CaptionSupport.hasPremium(this)
                ? R.id.chipCount3 : R.id.chipCount1);
    }

    /**
     * Starts from alpha 0 and 24 px down, then rises into place over 240 ms with a slight
     * overshoot.
     */
    public static void fadeInView(View v) {
        if (v == null) return;
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(24f);
        v.animate().alpha(1f).translationY(0f)
                .setDuration(240).setInterpolator(new OvershootInterpolator(0.7f)).start();
    }

    /**
     * Fades in only when not yet visible, so repeated calls do not restart the animation; hiding
     * is immediate.
     */
    public static void setVisibleAnimated(View v, boolean visible) {
        if (visible && v.getVisibility() != View.VISIBLE) fadeInView(v);
        else if (!visible) v.setVisibility(View.GONE);
    }

    public static void setTouchFeedback(View v) {
        if (v == null) return;
        v.setOnTouchListener(new TouchFeedbackListener(0));
    }

    /**
     * Shows a green or red status dot for each key; a valid key shows its first six characters
     * followed by dots. The help card shows while either key is invalid.
     */
    public final void updateKeyStatus() {
        if (tvGeminiKeyStatus == null) return;
        String geminiKey = CaptionSupport.getGeminiKey(this);
        String groqKey = CaptionSupport.getGroqKey(this);
        boolean geminiValid = CaptionSupport.isValidGeminiKey(geminiKey);
        boolean groqValid = CaptionSupport.isValidGroqKey(groqKey);

        int geminiColor = geminiValid ? 0xFF22C55E : 0xFFF43F5E;
        GradientDrawable geminiDot = new GradientDrawable(); geminiDot.setShape(GradientDrawable.OVAL); geminiDot.setColor(geminiColor);
        dotGeminiStatus.setBackground(geminiDot);
        int groqColor = groqValid ? 0xFF22C55E : 0xFFF43F5E;
        GradientDrawable groqDot = new GradientDrawable(); groqDot.setShape(GradientDrawable.OVAL); groqDot.setColor(groqColor);
        dotGroqStatus.setBackground(groqDot);

        tvGeminiKeyStatus.setText(geminiValid ? "Connected" : "Tap to set up");
        tvGroqKeyStatus.setText(groqValid ? "Connected" : "Tap to set up");
        String maskedGemini = geminiValid ? geminiKey.substring(0, 6) + "••••" : "not set";
        String maskedGroq = groqValid ? groqKey.substring(0, 6) + "••••" : "not set";
        tvMaskedKeys.setText("Gemini " + maskedGemini + "   •   Groq " + maskedGroq);
        cardHowToGetKeys.setVisibility(geminiValid && groqValid ? View.GONE : View.VISIBLE);
    }

    public final void updateFaceTrackSummary() {
        if (tvFaceTrackSummary == null || switchFaceTrack == null) return;
        boolean pro = CaptionSupport.hasPremium(this);
        int credits = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getInt("face_track_credits", 0);
        View faceLock = findViewById(R.id.ivFaceLock);
        if (faceLock != null) faceLock.setVisibility(CaptionSupport.hasFaceTrackAccess(this) ? View.GONE : View.VISIBLE);
        // Text priority: 16:9 first, then no access, then switch off, then on with a PRO or credit
        // suffix; the lock icon depends only on access.
        tvFaceTrackSummary.setText(
                selectedAspectCode() == 3
                        ? "Not used in 16:9 (the whole frame is kept)"
                        : !CaptionSupport.hasFaceTrackAccess(this)
                        ? "Podcasts only • Premium: 1 ad = your next podcast"
                        : !switchFaceTrack.isChecked() ? "Off: uses the framing above"
                        : "On for podcasts (auto-detected): the camera follows the speaker"
                        + (pro ? " • PRO" : credits > 0 ? StringBuild.countLabel(credits, " • ", " unlocked") : ""));
    }

    public final void showKeysDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_keys, null);

        EditText geminiInput = dialogView.findViewById(R.id.etDlgGemini);
        EditText groqInput = dialogView.findViewById(R.id.etDlgGroq);
        geminiInput.setText(CaptionSupport.getGeminiKey(this));
        groqInput.setText(CaptionSupport.getGroqKey(this));
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "AI keys";
        params.view = dialogView;
        // Save has no click listener here; KeysDialogShowListener receives both inputs and the
        // dialog when it shows.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);
        AppDialog dialog = builder.create();
        dialog.setOnShowListener(new KeysDialogShowListener(geminiInput, groqInput, this, dialog));
        dialog.show();
    }

    /**
     * Syncs all ad-gated UI: the ad count out of 10, the PRO badge and timer, count chip locks,
     * face tracking and high speed. A selected count chip that is no longer unlocked falls back to
     * one short, and a stored high_speed flag is cleared when the feature is not enabled. Ends
     * with updatePremiumStatus.
     */
    public final void refreshAdsState() {
        if (tvAdsCount == null) return;
        boolean is24H = CaptionSupport.hasPremium(this);
        int ads = getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getInt("ads_watched_count", 0);
        tvAdsCount.setText(ads + " / 10 ads");
        progressAds.setProgress(ads);
        layoutAdProgress.setVisibility(is24H ? View.GONE : View.VISIBLE);
        tvTimerCountdown.setVisibility(is24H ? View.VISIBLE : View.GONE);
        tvPremiumStatus.setText(is24H
                ? "Klipora PRO is active — up to 5 shorts, AI face tracking, unlimited speed."
                : "Watch 10 ads to unlock all premium features (incl. AI face tracking) for 24 hours.");
        badgePro.setVisibility(is24H ? View.VISIBLE : View.GONE);
        for (int i = 1; i < SHORT_COUNT_OPTIONS_LENGTH; i++) {
            boolean unlocked = is24H || countUnlocked[i];
            chipCounts[i].setChipIconVisible(!unlocked);
            if (!unlocked && chipCounts[i].isChecked()) chipGroupShortsCount.check(R.id.chipCount1);
        }
        ((TextView) findViewById(R.id.tvCountHint)).setText(is24H
                ? "PRO: exactly the number you pick (up to 5)"
                : "1 free • 2–5 unlock with an ad or PRO");
        if (switchFaceTrack != null && switchFaceTrack.isChecked()
                && !CaptionSupport.hasFaceTrackAccess(this)) switchFaceTrack.setChecked(false);
        updateFaceTrackSummary();

        if (!CaptionSupport.isHighSpeedEnabled(this) && getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getBoolean("high_speed", false))
            getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("high_speed", false).apply();
        boolean highSpeedOn = CaptionSupport.hasHighSpeedUnlock(this);
        // suppressListener is set only around this programmatic check.
        suppressListener = true; switchHighSpeed.setChecked(highSpeedOn); suppressListener = false;
        updatePremiumStatus();

    }

    /**
     * Draws the PRO and high-speed countdowns from CaptionSupport.getTrustedTimeMillis and the
     * stored unlock times, with windows of 24 h and 1 h; 5 025 000 ms left prints 01:23:45.
     */
    public final void updatePremiumStatus() {
        if (tvTimerCountdown == null) return;
        boolean is24H = CaptionSupport.hasPremium(this);
        CaptionSupport.migrateV18Unlocks(this);
        long left = CaptionSupport.remainingUnlockMillis(CaptionSupport.getTrustedTimeMillis(this),
                getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getLong("premium_unlock_time", 0), 24L * 60 * 60 * 1000);
        if (is24H) {
            long h = left / (60 * 60 * 1000);
            long m = (left % (60 * 60 * 1000)) / (60 * 1000);
            long s = (left % (60 * 1000)) / 1000;
            tvTimerCountdown.setText(String.format(Locale.US, "PRO active: %02d:%02d:%02d", h, m, s));
        }
        long hsLeft = CaptionSupport.remainingUnlockMillis(CaptionSupport.getTrustedTimeMillis(this),
                getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).getLong("high_speed_unlock_time", 0), 60 * 60 * 1000);
        iconCrownHighSpeed.setVisibility(CaptionSupport.isHighSpeedEnabled(this) ? View.GONE : View.VISIBLE);
        if (is24H) {
            tvHighSpeedStatus.setText(switchHighSpeed.isChecked() ? "⚡ Active • unlimited (PRO)" : "Unlocked with PRO");
            tvHighSpeedStatus.setTextColor(0xFF22C55E);
        } else if (hsLeft > 0) {
            // For example, 754 000 ms left prints 12m 34s.
            tvHighSpeedStatus.setText(String.format(Locale.US, "⚡ Active: %02dm %02ds left", hsLeft / 60000, (hsLeft % 60000) / 1000));
            tvHighSpeedStatus.setTextColor(0xFF22C55E);
        } else {
            tvHighSpeedStatus.setText("Off (up to 3 MB/s) • 1 ad unlocks 1 hour");
            tvHighSpeedStatus.setTextColor(0xFFF59E0B);
            // A lapsed unlock turns both the switch and the high_speed preference off.
            if (switchHighSpeed.isChecked()) {
                suppressListener = true; switchHighSpeed.setChecked(false); suppressListener = false;
                getApplicationContext().getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putBoolean("high_speed", false).apply();
            }
        }

        // If PRO has ended while the badge still shows, refreshAdsState redraws everything. It
        // calls back into this method, but the badge is hidden by then, so the call does not
        // repeat.
        if (!is24H && badgePro.getVisibility() == View.VISIBLE) refreshAdsState();
        updatePremiumRows();
    }

    /**
     * Returns the screen to an empty input; updateAudioLangChips(null) hides the language chips.
     */
    public final void resetProject() {
        sourceUrl = null; thumbnail = null; videoTitle = null; videoDuration = 0;
        audioLanguages = new ArrayList<>(); selectedAudioLang = "";
        updateAudioLangChips(null);
        layoutVideoInfo.setVisibility(View.GONE);
        cardControls.setVisibility(View.GONE);
        etYtUrl.setText("");
    }

    /**
     * Opens a history project as results: state 3 and job type 1 make onJobChanged show the clip
     * list, and a MainActivityAction is then posted to the scroll view.
     */
    public final void openProject(VideoProject p) {
        FeatureFlags f = FeatureFlags.INSTANCE;
        if (f.isRunning()) {
            showToast("Wait for the current job to finish");
            return;
        }
        f.project = p; f.jobType = 1;
        f.state = 3;
        p.setAsCurrent(this);
        bottomNav.setSelectedItemId(R.id.nav_create);
        onJobChanged(f);
        ((NestedScrollView) tabCreate).post(new MainActivityAction(this, 0));
    }

    /**
     * Negative input counts as zero; 3725.9 s gives 1:02:05 and 95 s gives 1:35.
     */
    public static String formatDuration(double seconds) {
        long s = (long) Math.max(0, seconds);
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public final void openBrowser(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { showToast("Could not open browser"); }
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public final void updateFrameLabel() {

        TextView tv = findViewById(R.id.tvFrameLabel);
        if (tv != null) tv.setText(AspectUtils.frameLabel(selectedAspectCode()) + " framing");
        updateFaceTrackSummary();
    }

    /**
     * Any other checked chip, or none, gives BLUR.
     */
    public final FrameMode selectedFrameMode() {
        int id = chipGroupFrame.getCheckedChipId();
        return id == R.id.chipFrameFill ? FrameMode.FILL : id == R.id.chipFrameFit ? FrameMode.FIT : FrameMode.BLUR;
    }

    /**
     * Returns 1 when the group is missing or neither the square nor the wide chip is checked.
     */
    public final int selectedAspectCode() {
        ChipGroup aspectGroup = findViewById(R.id.chipGroupAspect);
        int id = aspectGroup == null ? -1 : aspectGroup.getCheckedChipId();
        if (id == R.id.chipAspect11) return 2;
        if (id == R.id.chipAspect169) return 3;
        return 1;
    }

    /**
     * The authority is the package name plus .files, which must match a FileProvider declared in
     * the manifest.
     */
    public final Uri getContentUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".files", file);
    }

    /**
     * Sizes a preview to the project aspect from base dp. Square makes both sides 1.25 times the
     * base width; 16:9 makes the width 1.6 times the base and the height 9/16 of that; any other
     * aspect keeps the base size. A base width of 100 dp at 16:9 gives 160 by 90 dp, or 440 by 248
     * px at density 2.75. Layout params are written only when the pixel size changes.
     */
    public final void sizeViewToAspect(View v, VideoProject p, int baseWidthDp, int baseHeightDp) {
        if (v == null || p == null) return;
        int aspectCode = AspectUtils.parseAspect(p.aspect);
        float density = getResources().getDisplayMetrics().density;
        int w = baseWidthDp, h = baseHeightDp;
        if (aspectCode == 2) {
            w = Math.round(baseWidthDp * 1.25f);
            h = w;
        } else if (aspectCode == 3) {
            w = Math.round(baseWidthDp * 1.6f);
            h = Math.round(w * 9f / 16f);
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        int widthPx = Math.round(w * density), heightPx = Math.round(h * density);
        if (lp.width != widthPx || lp.height != heightPx) {
            lp.width = widthPx; lp.height = heightPx;
            v.setLayoutParams(lp);
        }
    }

    /**
     * True while the app is still under battery optimization; a missing service or an exception
     * counts as not restricted.
     */
    public final boolean isBatteryRestricted() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) { return false; }
    }

    /**
     * Tries in order: the direct exemption request while restricted, two vendor settings screens
     * on the second brand family, then the app details page; if even that fails, a toast gives the
     * settings path to follow by hand.
     */
    public final void openBatterySettings() {
        if (isBatteryRestricted()) {
            try {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (Exception ignored) {}
        }
        if (isXiaomiFamily()) {
            try {
                startActivity(new Intent()
                        .setComponent(new ComponentName("com.miui.powerkeeper",
                                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                        .putExtra("package_name", getPackageName())
                        .putExtra("package_label", "Klipora"));
                return;
            } catch (Exception ignored) {}
            try {
                startActivity(new Intent().setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                return;
            } catch (Exception ignored) {}
        }
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            showToast(isOppoFamily()
                    ? "Open Settings › Apps › Klipora › Battery usage › Allow background activity"
                    : "Open Settings › Apps › Klipora › Battery › Unrestricted");
        }
    }

    /**
     * ProjectMenuListener handles menu ids 1 to 6; item 5 appears only for a non-local project
     * with a non-empty source URL.
     */
    public static void showProjectMenu(MainActivity act, View anchor, VideoProject p) {
        PopupMenu popup = new PopupMenu(act, anchor);
        popup.getMenu().add(0, 1, 0, "Open");
        popup.getMenu().add(0, 2, 1, "Rename");
        popup.getMenu().add(0, 3, 2, "Share all shorts");
        popup.getMenu().add(0, 4, 3, "Save all to gallery");
        if (!p.isLocal() && p.url != null && !p.url.isEmpty())
            popup.getMenu().add(0, 5, 4, "Open source video");
        popup.getMenu().add(0, 6, 5, "Delete");
        popup.setOnMenuItemClickListener(new ProjectMenuListener(act, p));
        popup.show();
    }

    /**
     * Shows a cached bitmap at once; otherwise it clears the view and loads on a new thread. The
     * view's tag is set to the key first, so it records which clip the view shows when the load
     * finishes.
     */
    public static void loadThumbnail(MainActivity act, ShortItem clip, ImageView iv) {
        String key = clip.outPath;
        iv.setTag(key);
        Bitmap cached = key == null ? null : act.thumbCache.get(key);
        if (cached != null) {
            iv.setImageBitmap(cached);
            return;
        }
        iv.setImageDrawable(null);
        new Thread(new TaskRunnable(act, key, 8, iv)).start();
    }

    /**
     * The text starts with the time and two spaces. The whole line is first coloured red for
     * errors or grey otherwise, and then the first time.length() characters are set to a darker
     * grey.
     */
    public static SpannableStringBuilder buildLogSpan(LogEntry e) {
        String text = AspectUtils.appendAndBuild(e.message, "\n", new StringBuilder().append(e.time).append("  "));
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int color = e.error ? 0xFFF43F5E : 0xFF9B9BB0;
        sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(0xFF6B6B80), 0, e.time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
