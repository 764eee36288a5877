/*
 * Lets the user edit a caption style against a live CaptionPreviewView, then either save it as the
 * default or queue a render job for one clip or for all clips. The "clip" intent extra picks the
 * mode: -1 edits the default style, -2 targets every clip, and any other value targets one clip.
 * Each control listener writes into styleConfig and pushes it to the preview through applyStyle.
 * refreshControls copies styleConfig back into the widgets while updating is set, so listeners
 * ignore those changes made in code. Preview words come from cached aligned words, the project
 * transcript, or a built-in sentence, and are converted on a worker thread when the chosen script
 * needs it.
 */
package com.draronia.shortsmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.draronia.shortsmaker.captions.CaptionPreviewView;
import com.draronia.shortsmaker.core.ClipUtils;
import com.draronia.shortsmaker.core.ProcessingService;

import java.io.File;
import java.util.ArrayList;

import app.ui.AspectUtils;
import app.ui.AppContext;
import app.ui.CaptionLayout;
import app.ui.CaptionSegment;
import app.ui.CaptionStyle;
import app.ui.CaptionStyles;
import app.ui.CaptionSupport;
import app.ui.ColorSwatchClickListener;
import app.ui.ContentAdapter;
import app.ui.DrawableCache;
import app.ui.FeatureFlags;
import app.ui.FontInfo;
import app.ui.FontRegistry;
import app.ui.FrameMode;
import app.ui.JobRequest;
import app.ui.ShortItem;
import app.ui.SliderChangeListener;
import app.ui.Transcript;
import app.ui.VideoProject;
import app.ui.WorkerRunnable;

public class CaptionStudioActivity extends AppContext {
    /**
     * Signed ARGB ints. Each one becomes a swatch in the text-colour row and reaches
     * ColorSwatchClickListener with isTextColor set to true.
     */
    public static final int[] textColors = {-1, -6912, -10742, -12714150, -14494738, -45683, -2032385, -15658735};
    public static final int[] highlightColors = {-6912, -12714150, -14494738, -8635667, -54314, -50340, -429290, -1};
    /**
     * Volatile so values written on another thread are visible here. They are read only in
     * onCreate: the bitmap and mode give the default-style preview its background, and the aspect
     * code chooses which stored layout to load.
     */
    public static volatile Bitmap pendingBitmap = null;
    public static volatile FrameMode pendingFrameMode = FrameMode.BLUR;
    public static volatile int pendingAspectCode = 1;
    /**
     * True only while refreshControls sets widget values. Listeners that check it return early, so
     * syncing the widgets neither writes back into styleConfig nor calls refreshControls again.
     */
    public boolean updating;
    public ContentAdapter styleAdapter;
    /**
     * The words shown in the preview. When null or empty, updateSampleWords falls back to a
     * built-in sentence.
     */
    public ArrayList sampleWords;
    /**
     * -1 means the default style and -2 means all clips. Any other value is a clip position,
     * capped at the last clip wherever it is used.
     */
    public int clipIndex;
    public CaptionStyle styleConfig;
    public CaptionLayout captionLayout;
    public CaptionPreviewView previewView;
    public Transcript transcript;
    public ChipGroup fontChipGroup;
    public PremiumSlider sizeSlider;
    public TextView sizeValueView;
    public TextView oneLineSegment;
    public TextView twoLineSegment;
    public PremiumSlider wordsSlider;
    public TextView wordsValueView;
    public MaterialSwitch upperSwitch;
    public MaterialSwitch keywordsSwitch;
    public MaterialSwitch progressSwitch;
    /**
     * Holds "roman", "deva" or "en", matching the script chips. onCreate replaces it with the
     * stored preference.
     */
    public String scriptLanguage = "roman";

    /**
     * Adds one circular 32dp swatch per colour, with an 8dp end margin, converting dp to pixels
     * through display density. For example, at density 2.75 a swatch is 88 px wide and the margin
     * is 22 px. A click passes the colour and the row type to ColorSwatchClickListener.
     */
    public final void addColorSwatches(LinearLayout rowLayout, int[] colors, final boolean isTextColor) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        for (final int color : colors) {
            View swatch = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(margin);
            swatch.setLayoutParams(params);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            drawable.setStroke((int) (2 * getResources().getDisplayMetrics().density), -14013893); // 2dp border, #2A2A3B
            swatch.setBackground(drawable);
            swatch.setOnClickListener(new ColorSwatchClickListener(this, isTextColor, color));
            rowLayout.addView(swatch);
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Every later resource and display-metric lookup, including the swatch and border sizes,
        // goes through the context returned by withScaledDensity.
        super.attachBaseContext(CaptionSupport.withScaledDensity(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scriptLanguage = CaptionSupport.getCaptionScript(this);
        setContentView(R.layout.activity_caption_studio);
        DrawableCache.applyWindowStyle(this);

        // The extra defaults to -1, so an intent without "clip" opens the default-style editor.
        clipIndex = getIntent().getIntExtra("clip", -1);
        boolean isDefaultStyle = (clipIndex == -1);
        styleConfig = CaptionSupport.loadCaptionStyle(this);
        VideoProject project = FeatureFlags.INSTANCE.project;
        // Layouts are stored per orientation. The default style uses pendingAspectCode; a clip edit
        // uses the project's aspect.
        int anchorOrientation = (clipIndex == -1 || project == null) ? pendingAspectCode : AspectUtils.parseAspect(project.aspect);
        captionLayout = CaptionSupport.loadCaptionLayout(this, anchorOrientation);
        previewView = findViewById(R.id.preview);
        previewView.setStyle(styleConfig);
        previewView.setCaptionLayout(captionLayout);
        // Drags in the preview replace captionLayout, so saveStyle and startRender use the moved
        // layout.
        previewView.setOnLayoutChange(layout -> captionLayout = layout);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        TextView contextLabel = findViewById(R.id.tvStudioFor);
        MaterialButton primaryBtn = findViewById(R.id.btnPrimary);
        MaterialButton secondaryBtn = findViewById(R.id.btnSecondary);
        MaterialButton removeBtn = findViewById(R.id.btnRemove);
        VideoProject activeProject = FeatureFlags.INSTANCE.project;

        if (isDefaultStyle) {
            contextLabel.setText("Default style for new shorts");
            primaryBtn.setText("Save style");
            secondaryBtn.setVisibility(View.GONE);
            findViewById(R.id.spaceBtns).setVisibility(View.GONE);
            if (pendingBitmap != null) {
                previewView.setBackgroundImage(pendingBitmap, pendingFrameMode);
            }
        } else {
            // With no project or no clips there is nothing to edit, so the activity closes before
            // any control is wired.
            if (activeProject == null || activeProject.clips.isEmpty()) {
                finish();
                return;
            }
            boolean applyToAll = (clipIndex == -2);
            // Out-of-range indices are capped: clipIndex 5 with three clips reads clip 2.
            // Apply-to-all previews clip 0.
            int targetClipIdx = applyToAll ? 0 : Math.min(clipIndex, activeProject.clips.size() - 1);
            ShortItem targetClip = activeProject.clips.get(targetClipIdx);
            // The label uses the clip's own index field plus one, not its position in the list.
            contextLabel.setText(applyToAll ? "All " + activeProject.clips.size() + " shorts" : "Short #" + (targetClip.index + 1));
            primaryBtn.setText(applyToAll ? "Apply to all" : "Apply");
            // "Apply to all" is offered as a second button only when editing one clip of a project
            // that has at least two clips.
            if (applyToAll || activeProject.clips.size() < 2) {
                secondaryBtn.setVisibility(View.GONE);
                findViewById(R.id.spaceBtns).setVisibility(View.GONE);
            } else {
                secondaryBtn.setText("Apply to all");
            }

            // True when any clip has a non-empty captionLang. The loop checks every clip and does
            // not stop early.
            boolean hasCustomCaptions = false;
            for (ShortItem s : activeProject.clips) {
                if (!s.captionLang.isEmpty()) {
                    hasCustomCaptions = true;
                }
            }

            // show remove button if the active short/choice has caption segments
            if (applyToAll ? hasCustomCaptions : !targetClip.captionLang.isEmpty()) {
                removeBtn.setVisibility(View.VISIBLE);
            }

            // A null result means no transcript file. sampleWords then stays null, and the later
            // updateSampleWords call shows the fallback sentence.
            String transcriptJson = VideoProject.readFile(new File(activeProject.projectDir(this), "transcript.json"));
            if (transcriptJson != null) {
                try {
                    transcript = Transcript.fromJson(transcriptJson);
                } catch (Exception ignored) {
                    transcript = new Transcript();
                }

                // Aligned words cached on the clip are used only while their hash still matches
                ArrayList alignedWords = null;
                String alignedWordsCache = targetClip.alignedWords;
                if (alignedWordsCache != null && !alignedWordsCache.isEmpty()) {
                    // A hash that differs from the stored one means the cached words no longer
                    // match the clip, so the cache is ignored.
                    String currentHash = ClipUtils.computeWordsHash(targetClip);
                    if (currentHash.equals(targetClip.alignedWordsHash)) {
                        alignedWords = ClipUtils.parseWords(targetClip.alignedWords);
                    }
                }
                // Without usable aligned words, the transcript words between the clip's start and
                // end are used instead.
                sampleWords = (alignedWords != null && !alignedWords.isEmpty()) ? alignedWords : transcript.getWordsBetween(targetClip.start, targetClip.end);

                if (alignedWords != null && !alignedWords.isEmpty()) {
                    // The replacement transcript carries only the clip's language, which
                    // updateSampleWords reads as the source language for conversion.
                    Transcript tempTranscript = new Transcript();
                    tempTranscript.language = targetClip.language;
                    transcript = tempTranscript;
                }

                updateSampleWords();
            }

            FrameMode effect;
            try {
                // A frame name that is unknown or null makes valueOf throw, so the preview falls
                // back to BLUR.
                effect = FrameMode.valueOf(activeProject.frame);
            } catch (Exception e) {
                effect = FrameMode.BLUR;
            }

            // A fill-frame project overrides whatever frame mode is stored.
            if (ClipUtils.isFillFrame(activeProject)) {
                effect = FrameMode.FILL;
            }

            // Loads the clip's preview frame in the background
            new Thread(new WorkerRunnable(this, effect, targetClip, activeProject, 3)).start();
        }

        // With -1 the style is saved and the screen closes. Any other index saves the style and
        // then queues a render.
        primaryBtn.setOnClickListener(v -> saveStyle(clipIndex));

        secondaryBtn.setOnClickListener(v -> saveStyle(-2));
        // fresh=true sends a job with no style, for the clip or clips that already have captions.
        removeBtn.setOnClickListener(v -> startRender(clipIndex, true));

        styleAdapter = new ContentAdapter(this, CaptionStyles.presets());
        RecyclerView stylesRecycler = findViewById(R.id.rvStyles);
        stylesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stylesRecycler.setAdapter(styleAdapter);

        fontChipGroup = findViewById(R.id.chipGroupFont);
        FontInfo[] fonts = FontRegistry.fonts;
        // Only the first seven fonts get chips. FontRegistry.fonts must hold at least seven
        // entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 7; i++) {
            FontInfo font = fonts[i];
            Chip chip = new Chip(this);
            chip.setText(font.label);
            chip.setCheckable(true);
            chip.setTypeface(CaptionPreviewView.loadTypeface(this, font));
            // The tag carries the font key that the chip listener stores and that refreshControls
            // compares against.
            chip.setTag(font.key);
            chip.setId(View.generateViewId());
            fontChipGroup.addView(chip);
        }
        fontChipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (updating) return;
            int checkedId = group.getCheckedChipId();
            if (checkedId != View.NO_ID) {
                String fontKey = (String) group.findViewById(checkedId).getTag();
                if (fontKey != null) {
                    styleConfig.fontKey = fontKey;
                    applyStyle();
                    // Re-syncs every chip to styleConfig.fontKey, so exactly the chosen font stays
                    // checked.
                    refreshControls();
                }
            }
        });

        sizeSlider = findViewById(R.id.sliderSize);
        // The scale range is 0.6 to 1.6 in steps of 0.01, and the slider starts at 1.0 until
        // refreshControls loads the real value.
        sizeSlider.setValueFrom(0.6f);
        sizeSlider.setValueTo(1.6f);
        sizeSlider.setStepSize(0.01f);
        sizeSlider.setValue(1.0f);
        sizeValueView = findViewById(R.id.tvSizeValue);
        sizeSlider.listeners.add(new SliderChangeListener(this, 0));
        // A pinch in the preview stores the raw scale, but the slider gets it rounded to the step
        // and clamped. For example, 1.734 rounds to 173, giving 1.73, which is clamped to 1.6.
        previewView.setOnSizeChange((scale, committed) -> {
            if (updating) return;
            styleConfig.sizeScale = scale;
            applyStyle();
            sizeSlider.setValue(Math.max(0.6f, Math.min(1.6f, Math.round(scale * 100.0f) / 100.0f)));
            refreshControls();
        });

        wordsSlider = findViewById(R.id.sliderWords);
        wordsSlider.setValueFrom(1.0f);
        wordsSlider.setValueTo(8.0f);
        wordsSlider.setStepSize(1.0f);
        wordsSlider.setValue(3.0f);
        wordsValueView = findViewById(R.id.tvWordsValue);
        wordsSlider.listeners.add(new SliderChangeListener(this, 1));

        oneLineSegment = findViewById(R.id.segLines1);
        twoLineSegment = findViewById(R.id.segLines2);
        View.OnClickListener lineClick = v -> {
            if (updating) return;
            // Any click that is not on the two-line segment selects one line.
            int selectedLines = (v.getId() == R.id.segLines2) ? 2 : 1;
            styleConfig.maxLines = selectedLines;
            applyStyle();
            // Selection is set here directly, so only the two segment views change and the rest of
            // refreshControls is skipped.
            oneLineSegment.setSelected(selectedLines < 2);
            twoLineSegment.setSelected(selectedLines >= 2);
        };
        oneLineSegment.setOnClickListener(lineClick);
        twoLineSegment.setOnClickListener(lineClick);
        upperSwitch = findViewById(R.id.switchUpper);
        upperSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            if (updating) return;
            styleConfig.allCaps = isChecked;
            applyStyle();
        });

        keywordsSwitch = findViewById(R.id.switchKeywords);
        progressSwitch = findViewById(R.id.switchProgress);
        keywordsSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            if (updating) return;
            styleConfig.emphasizeKeywords = isChecked;
            applyStyle();
        });
        progressSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            if (updating) return;
            styleConfig.showProgress = isChecked;
            applyStyle();
        });
        scriptLanguage = CaptionSupport.getCaptionScript(this);
        ChipGroup scriptGroup = findViewById(R.id.chipGroupScript);
        int targetId = R.id.chipScriptRoman;
        // "deva" selects the Hindi chip and "en" the English chip. Any other stored value falls
        // back to the Roman chip.
        if ("deva".equals(scriptLanguage)) targetId = R.id.chipScriptHi;
        else if ("en".equals(scriptLanguage)) targetId = R.id.chipScriptEn;
        // The chip is checked before the listener is attached, so the initial selection does not
        // trigger a word reload.
        scriptGroup.check(targetId);
        scriptGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // "en" is also the result when no chip is checked. An unchanged script returns early
            // so words are not reconverted.
            String newScript = "en";
            int id = group.getCheckedChipId();
            if (id == R.id.chipScriptRoman) newScript = "roman";
            else if (id == R.id.chipScriptHi) newScript = "deva";
            if (newScript.equals(scriptLanguage)) return;

            scriptLanguage = newScript;

            updateSampleWords();
            updateCapsHint();
        });
        // Runs after every view exists, because updateCapsHint needs upperSwitch.
        updateSampleWords();
        updateCapsHint();
        addColorSwatches((LinearLayout) findViewById(R.id.rowTextColors), textColors, true);
        addColorSwatches((LinearLayout) findViewById(R.id.rowHlColors), highlightColors, false);
        ((ChipGroup) findViewById(R.id.chipGroupPos)).setOnCheckedStateChangeListener((group, checkedIds) -> {
            int id = group.getCheckedChipId();
            // Ignores clearing the selection, since getCheckedChipId returns View.NO_ID (-1) when
            // no chip is checked.
            if (updating || id <= 0) {
                return;
            }
            // Top maps to 0, center to 1, and any other chip to 2.
            int pos = id == R.id.posTop ? 0 : (id == R.id.posCenter ? 1 : 2);
            captionLayout.setPosition(pos);
            previewView.setCaptionLayout(captionLayout);
        });
        refreshControls();
    }

    /**
     * Passes the same styleConfig object to the preview after every edit.
     */
    public final void applyStyle() {
        previewView.setStyle(styleConfig);
    }

    /**
     * Chooses one of three outcomes: show the words as they are, convert them on a worker thread,
     * or show the built-in sentence.
     */
    public final void updateSampleWords() {
        if (previewView == null) return;
        String targetScript = scriptLanguage;

        if (sampleWords != null && !sampleWords.isEmpty()) {
            // A null transcript is passed as an empty source language.
            String sourceLang = transcript == null ? "" : transcript.language;
            // "keep" means the words are already in a form for this script, so they go to the
            // preview synchronously.
            if (CaptionSupport.decideTransliterationMode(sampleWords, sourceLang, targetScript).equals("keep")) {
                previewView.setSampleWords(sampleWords);
                return;
            }
            // The words need converting to the chosen script; done off the main thread
            new Thread(new WorkerRunnable(this, transcript, sampleWords, targetScript), "caption-lang").start();
            return;
        }

        // fallback generic sample sentence
        previewView.setSampleWords(fallbackSampleWords(targetScript));
    }

    /**
     * Builds a ten-word sentence in the chosen script with synthetic timings, where longer words
     * last longer and each word is followed by a 0.06s gap. For example, "This" runs 0.2 to 0.56
     * (0.22 + 4 × 0.035), and "is" starts at 0.62 and lasts 0.29.
     */
    private ArrayList<CaptionSegment> fallbackSampleWords(String targetScript) {
        String[] words = "deva".equals(targetScript)
                ? new String[]{"\u092f\u0947", "\u0939\u0948", "\u0906\u092a\u0915\u0947", "\u0915\u0948\u092a\u094d\u0936\u0928", "\u0915\u093e", "\u0928\u092f\u093e", "\u0938\u094d\u091f\u093e\u0907\u0932", "\u0939\u0930", "\u0936\u0949\u0930\u094d\u091f", "\u092a\u0930!"}
                : "en".equals(targetScript)
                ? new String[]{"This", "is", "how", "your", "captions", "will", "look", "on", "every", "short!"}
                : new String[]{"Ye", "hai", "aapke", "captions", "ka", "naya", "style", "har", "short", "pe!"};
        ArrayList<CaptionSegment> segs = new ArrayList<>();
        double start = 0.2;
        for (String word : words) {
            double duration = 0.22 + word.length() * 0.035;
            segs.add(new CaptionSegment(word, start, start + duration));
            start += duration + 0.06;
        }
        return segs;
    }

    public final void saveStyle(int targetClipIndex) {
        // Works on a copy of the preview's current layout, so later preview drags do not change
        // what gets saved or queued.
        captionLayout = previewView.getCaptionLayout().copy();

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putString("caption_style_json", this.styleConfig.toJson().toString());

        float aspectRatio = captionLayout.aspectRatio;
        // Maps the aspect ratio to a layout key: above 1.2 gives 3, above 0.8 up to 1.2 gives 2,
        // and anything else gives 1. For example, 0.5625 stores under 1.
        int anchorOrientation = aspectRatio > 1.2f ? 3 : aspectRatio > 0.8f ? 2 : 1;
        // A single apply commits both the style JSON and the layout for that orientation.
        editor.putString(CaptionSupport.layoutKey(anchorOrientation), captionLayout.toJson().toString()).apply();

        getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putString("caption_script", this.scriptLanguage).apply();
        // Only the default-style mode turns captions on and returns RESULT_OK without rendering.
        if (targetClipIndex == -1) {
            getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putBoolean("caption_enabled", true)
                    .apply();
            setResult(RESULT_OK);
            finish();
            return;
        }
        startRender(targetClipIndex, false);
    }

    /**
     * Builds a kind-2 JobRequest. fresh sends a null style, and otherwise sends a CaptionStyle
     * rebuilt from styleConfig's JSON, along with a layout copy and the script. The activity
     * closes only when the service accepts the job.
     */
    public final void startRender(int targetClipIndex, boolean fresh) {
        VideoProject activeProject = FeatureFlags.INSTANCE.project;
        if (activeProject == null) {
            finish();
            return;
        }
        // While a job is running, nothing is queued and the screen stays open so the user can try
        // again.
        if (FeatureFlags.INSTANCE.isRunning()) {
            Toast.makeText(this, "Please wait for the current job to finish", Toast.LENGTH_SHORT).show();
            return;
        }
        JobRequest options = new JobRequest();
        options.kind = 2;
        options.style = fresh ? null : CaptionStyle.fromJson(styleConfig.toJson());
        options.layout = captionLayout.copy();
        options.script = scriptLanguage;
        // Any negative index, such as -2, queues every clip; a larger index than the last clip's
        // queues the last clip, the one the preview shows.
        if (targetClipIndex < 0) {
            for (int i = 0; i < activeProject.clips.size(); i++)
                options.clipIndices.add(i);
        } else {
            options.clipIndices.add(Math.min(targetClipIndex, activeProject.clips.size() - 1));
        }
        // If startJob returns false, the activity stays open with its edits.
        if (ProcessingService.startJob(this, options)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public final void refreshControls() {
        // Every widget write below happens under this flag. It must be cleared before returning,
        // or every control would stop responding.
        updating = true;
        for (int i = 0; i < fontChipGroup.getChildCount(); i++) {
            Chip chip = (Chip) fontChipGroup.getChildAt(i);
            chip.setChecked(styleConfig.fontKey.equals(chip.getTag()));
        }

        // Uses the same rounding and clamping as the pinch handler, so the slider only receives
        // values from 0.6 to 1.6.
        sizeSlider.setValue(Math.max(0.6f, Math.min(1.6f, Math.round(styleConfig.sizeScale * 100.0f) / 100.0f)));
        // The label shows the unclamped scale, so a scale of 1.734 reads "173%" while the slider
        // sits at 1.6.
        sizeValueView.setText(Math.round(styleConfig.sizeScale * 100) + "%");

        // The slider is clamped to 1 to 8, but the label shows wordsPerChunk unclamped.
        wordsSlider.setValue(Math.max(1, Math.min(8, styleConfig.wordsPerChunk)));
        wordsValueView.setText(String.valueOf(styleConfig.wordsPerChunk));

        // Any maxLines of 2 or more shows as two lines, and anything lower shows as one.
        int lineCount = styleConfig.maxLines >= 2 ? 2 : 1;
        oneLineSegment.setSelected(lineCount < 2);
        twoLineSegment.setSelected(lineCount >= 2);

        upperSwitch.setChecked(styleConfig.allCaps);
        keywordsSwitch.setChecked(styleConfig.emphasizeKeywords);
        progressSwitch.setChecked(styleConfig.showProgress);
        updating = false;
        if (styleAdapter != null) {
            styleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Devanagari disables the caps switch but leaves styleConfig.allCaps unchanged. A missing hint
     * view is skipped.
     */
    public final void updateCapsHint() {
        boolean isDeva = "deva".equals(scriptLanguage);
        upperSwitch.setEnabled(!isDeva);
        TextView hint = findViewById(R.id.tvCapsHint);
        if (hint != null) {
            hint.setText(isDeva
                ? "Not used for Hindi script (it has no capital letters)."
                : "Capital letters for English and Hinglish. Hindi script stays the same.");
        }
    }
}
