/*
 * Renders a looping, animated preview of styled captions over a background frame, and lets the
 * user drag and resize the caption box by touch. rebuildLayout runs the current words through
 * AssGenerator to get a fitted layout, an emphasis set and grouped lines. onDraw then places the
 * frame, paints the background, finds the line for the looped clock time and draws each word with
 * its glow, shadow, outline, fill and per-mode highlight, followed by the progress strip and the
 * edit box. onTouchEvent feeds the gesture detectors and then picks a move or a corner resize from
 * the down point; moves snap through snapToGuide, and resizes go through captureBaseState and then
 * applyScale. The captionLayout, style and touch fields are shared by both paths, and changes
 * leave through notifyLayoutChanged and the size listener.
 */
package com.draronia.shortsmaker.captions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.draronia.shortsmaker.CaptionStudioActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.ui.AssGenerator;
import app.ui.CaptionLayout;
import app.ui.CaptionLine;
import app.ui.CaptionPreviewGestureListener;
import app.ui.CaptionSegment;
import app.ui.CaptionStyle;
import app.ui.CaptionStyles;
import app.ui.CueLine;
import app.ui.DispatchRunnable;
import app.ui.FontInfo;
import app.ui.FontRegistry;
import app.ui.FrameMode;
import app.ui.LayoutChangeListener;
import app.ui.LayoutResult;
import app.ui.PreviewTarget;
import app.ui.ScaleGestureListener;

/**
 * Live preview of a caption style over a sample frame, with a draggable caption
 * box and a corner handle to resize it.
 */
public class CaptionPreviewView extends View {

    // Typefaces loaded from assets, keyed by font file name.
    public static final HashMap<String, Typeface> fontCache = new HashMap<>();

    // Word colours cycled through when the style enables palette colouring.
    public static final int[] PALETTE = {
            0xFF3DFF5A, 0xFFFFE500, 0xFFFF3B5C, 0xFF38BDF8
    };

    // Horizontal snap guides, as fractions of the frame height.
    public static final float[] GUIDE_FRACTIONS = {0.18f, 0.5f, 0.7f};

    /**
     * Gesture states stored in touchMode; NONE means the current pointer sequence has not been
     * claimed by a move or a resize.
     */
    private static final int TOUCH_MODE_NONE = 0;

    /**
     * Dragging the whole box; set on ACTION_DOWN inside frameBounds when the press is not near the
     * resize handle.
     */
    private static final int TOUCH_MODE_MOVE = 1;

    /**
     * Corner resize; set when ACTION_DOWN lands within 30dp of the box's bottom-right corner, and
     * it enlarges the drawn handle.
     */
    private static final int TOUCH_MODE_SCALE = 2;

    /**
     * Pinch resize; no code in this view assigns it, but the move, release and notify paths all
     * check it through the public touchMode field.
     */
    private static final int TOUCH_MODE_PINCH_SCALE = 3;

    /**
     * Range for style.sizeScale; applyScale clamps to it and gives a haptic tick when a changed
     * scale lands exactly on either end.
     */
    private static final float SCALE_MIN = 0.60f;
    private static final float SCALE_MAX = 1.60f;

    /**
     * The paints below are reused on every frame, and onDraw changes their colour, size, typeface
     * and stroke per word, so each draw step must set everything it relies on first.
     */
    public final Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    public final Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The caption box in view pixels, derived from captionLayout and frameBounds by
     * updateBoxBounds; it is also the hit area for the handle and the source of the resize pivot.
     */
    public final RectF boxBounds = new RectF();

    public final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Clock origin for the animation; onDraw takes the elapsed uptime modulo loopDuration, so
     * playback loops from the moment the view was constructed.
     */
    public final long startTime = SystemClock.uptimeMillis();

    /**
     * Set up lazily on the first editable touch in onTouchEvent, and used only for the guide
     * overlay drawn while dragging.
     */
    public final Paint guideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint guideMaskPaint = new Paint();

    /**
     * When null, onDraw paints a gradient placeholder with a silhouette instead of an image.
     */
    public Bitmap backgroundBitmap;

    /**
     * Output of AssGenerator.computeLayout; its fontSize and font set the text metrics in onDraw.
     */
    public LayoutResult layout;

    public CaptionStyle style = CaptionStyles.defaultStyle();

    /**
     * Box position and size as fractions of the frame; updateBoxBounds multiplies centre and
     * extent by the frame's pixel size.
     */
    public CaptionLayout captionLayout = new CaptionLayout();
    /**
     * Preview text with start and end times in seconds; setSampleWords replaces it and
     * rebuildLayout reads it.
     */
    public ArrayList<CaptionSegment> words = defaultWords();
    // Treatment of the frame area the image does not cover.
    public FrameMode frameMode = FrameMode.BLUR;
    /**
     * Small upscaled copy made in setBackgroundImage; it stays null with no image or when scaling
     * throws, and BLUR mode then falls back to black sides.
     */
    public Bitmap blurredBitmap;
    /**
     * Swaps in a fixed two-word sample at a frozen time, hides the frame and edit box, and stops
     * the animation.
     */
    public boolean swatchMode = false;

    /**
     * Builds timed sample words, each lasting 0.22 s plus 0.035 s per character and followed by a
     * 0.06 s gap. "This" spans 0.2 to 0.56, so "is" starts at 0.62.
     */
    public static ArrayList<CaptionSegment> defaultWords() {
        String[] sample = {"This", "is", "how", "your", "captions",
                "will", "look", "on", "every", "short!"};
        ArrayList<CaptionSegment> out = new ArrayList<>();
        double t = 0.2;
        for (String s : sample) {
            double dur = 0.22 + s.length() * 0.035;
            out.add(new CaptionSegment(s, t, t + dur));
            t += dur + 0.06;
        }
        return out;
    }

    /**
     * Turning this off hides the box overlay and hands touches to the default View handling.
     */
    public boolean editable = true;
    public boolean animate = true;

    /**
     * Recomputed on every draw and on size change, so changes to the layout's aspect ratio show up
     * without a resize of the view.
     */
    public final RectF frameBounds = new RectF();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public ArrayList<CaptionLine> timeline = new ArrayList<>();
    /**
     * Loop length in seconds; the 1.0 default keeps the modulo in onDraw non-zero before any lines
     * exist.
     */
    public double loopDuration = 1.0;
    /**
     * Words that get the emphasis colour when they are not highlighted; empty unless
     * style.emphasizeKeywords is set outside swatch mode.
     */
    public Set<CaptionSegment> emphasis = Collections.emptySet();
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only while the current word is drawn over its mode 5 pill, which suppresses its drop
     * shadow; reset right after the fill.
     */
    public boolean boxedDrawn;
    public int touchMode = TOUCH_MODE_NONE;
    public float touchDownX;
    public float touchDownY;
    /**
     * Snapshot of captionLayout taken at ACTION_DOWN or at resize start. Moves and scales are
     * computed from it and not added up per event, so small errors do not pile up.
     */
    public final CaptionLayout baseLayout = new CaptionLayout();
    public boolean dragging;
    /**
     * Index into the guide array last snapped to, or -1. It is passed back to snapToGuide as
     * currentIndex, which makes a latched guide sticky.
     */
    public int guideXIndex = -1, guideYIndex = -1;
    public PreviewTarget sizeChangeListener;
    public LayoutChangeListener layoutChangeListener;
    /**
     * style.sizeScale at the start of a resize; applyScale divides the new scale by it to get the
     * box growth factor.
     */
    public float baseScale = 1f;
    /**
     * The pivot is the box centre at the start of the resize. resizeStartDistance is the finger's
     * first distance from that centre, at least 24dp, so the ratio stays bounded.
     */
    public float pivotX, pivotY, resizeStartDistance = 1f;
    public float pinchScale = 1f;
    /**
     * Both are created together on the first editable touch, so later code may rely on both being
     * non-null once scaleDetector is set.
     */
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    public CaptionPreviewView(Context context) {
        super(context);
        // initPaints ends with rebuildLayout, so the layout and timeline exist before the first
        // draw.
        initPaints();
    }

    public CaptionPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Returns a pair: the resulting value, and the guide index as a float (or -1 when free). With
     * guides {0.18, 0.5, 0.7}, snap 0.03, sticky 0.05 and no latch, 0.52 snaps to {0.5, 1}. A
     * later 0.54 stays latched because 0.04 ≤ 0.05, and 0.56 is released to {0.56, -1}.
     */
    public static float[] snapToGuide(float value, float snapDistance, float stickyDistance,
                                      int currentIndex, float[] guides) {
        // Once latched, a guide holds until the value moves past the sticky distance.
        if (currentIndex >= 0 && Math.abs(value - guides[currentIndex]) <= stickyDistance) {
            return new float[]{guides[currentIndex], currentIndex};
        }
        // The strict less-than keeps the earlier guide on ties, and an empty guide array leaves
        // the value unsnapped.
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < guides.length; i++) {
            float distance = Math.abs(value - guides[i]);
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        if (nearest >= 0 && nearestDistance <= snapDistance) {
            return new float[]{guides[nearest], nearest};
        }
        return new float[]{value, -1f};
    }

    /**
     * The cache is static and shared by all instances, and it also stores the fallback, so a font
     * asset that fails to load is not tried again.
     */
    public static Typeface loadTypeface(Context context, FontInfo fontInfo) {
        String key = fontInfo.fileName;
        Typeface out = fontCache.get(key);
        if (out == null) {
            try {
                out = Typeface.createFromAsset(context.getAssets(),
                        "fonts/" + key);
            } catch (Exception e) {
                // Missing or unreadable font asset: fall back to the default bold face.
                out = Typeface.DEFAULT_BOLD;
            }
            fontCache.put(key, out);
        }
        return out;
    }

    /** Scales the caption box relative to the geometry captured when the resize started. */
    public final void applyScale(float newScale, boolean committed) {
        // Rounds to hundredths before clamping: 1.234 becomes 1.23, and 2.0 is clamped to 1.60.
        float scale = Math.max(SCALE_MIN, Math.min(SCALE_MAX, Math.round(newScale * 100f) / 100f));
        // Growth is measured against the captured base, and the divisor is kept at least 0.01.
        // With baseScale 1.0 and scale 1.2, a base width of 0.8 becomes 0.96 and a height of 0.2
        // becomes 0.24, each within its own bounds.
        float factor = scale / Math.max(0.01f, baseScale);
        captionLayout.width = Math.max(0.25f, Math.min(1.0f, baseLayout.width * factor));
        captionLayout.height = Math.max(0.05f, Math.min(0.6f, baseLayout.height * factor));
        // Restoring the captured centre makes the box grow and shrink around its starting centre;
        // clamp then pulls it back inside the frame.
        captionLayout.centerX = baseLayout.centerX;
        captionLayout.centerY = baseLayout.centerY;
        captionLayout.clamp();
        // An unchanged scale only redraws: there is no rebuild, no haptic tick and no listener
        // call.
        boolean changed = scale != style.sizeScale;
        style.sizeScale = scale;
        if (changed) {
            // Tactile stop at the bounds so a saturated drag reads as a hard edge.
            if (scale == SCALE_MIN || scale == SCALE_MAX) {
                try {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                } catch (Throwable ignored) {}
            }
            // computeLayout reads style, which now holds the new sizeScale, so the text is fitted
            // again before the listener hears about it.
            rebuildLayout();
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeScaleChanged(scale, committed);
            }
            return;
        }
        invalidate();
    }

    /** Snapshot everything a resize is measured against. */
    public final void captureBaseState() {
        // Must run before applyScale; both the handle press and setSizeScale call it first. The
        // pivot is only correct if boxBounds was refreshed by updateBoxBounds.
        baseScale = style.sizeScale;
        baseLayout.centerX = captionLayout.centerX;
        baseLayout.centerY = captionLayout.centerY;
        baseLayout.width = captionLayout.width;
        baseLayout.height = captionLayout.height;
        pivotX = boxBounds.centerX();
        pivotY = boxBounds.centerY();
    }

    /**
     * While any move or resize mode is active this only redraws. ACTION_UP resets touchMode before
     * calling it, so the finished layout is reported once, as a copy.
     */
    public final void notifyLayoutChanged(boolean rebuild) {
        if (rebuild) {
            rebuildLayout();
        } else {
            invalidate();
        }
        if (layoutChangeListener != null && touchMode != TOUCH_MODE_MOVE && touchMode != TOUCH_MODE_SCALE
                && touchMode != TOUCH_MODE_PINCH_SCALE) {
            // Requires the context to be a CaptionStudioActivity containing chipGroupPos, because
            // it casts the context and looks that view up.
            CaptionStudioActivity activity = (CaptionStudioActivity) getContext();
            layoutChangeListener.onLayoutChanged(captionLayout.copy());
            activity.findViewById(com.draronia.shortsmaker.R.id.chipGroupPos).post(new DispatchRunnable(activity, 2));
        }
    }

    /** Places the frame rect: the whole view for swatches, else the largest rect of the layout's aspect ratio. */
    public final void computeFrameBounds(float width, float height) {
        // For a 1080×1920 view at density 2 the margin is 16 px, which gives a 1888 px frame
        // height and a 1062 px width. That exceeds the 1048 px limit, so the frame becomes
        // 1048×1863.1, centred.
        if (swatchMode) {
            frameBounds.set(0f, 0f, width, height);
            return;
        }
        float margin = dp(8f);
        float aspect = captionLayout.aspectRatio;
        // The negated test also replaces zero, negative and NaN ratios.
        if (!(aspect > 0f)) {
            aspect = 0.5625f;
        }
        float frameH = height - margin * 2f;
        float frameW = frameH * aspect;
        float maxW = width - margin * 2f;
        if (frameW > maxW) {
            frameH = maxW / aspect;
            frameW = maxW;
        }
        frameBounds.set((width - frameW) / 2f, (height - frameH) / 2f, (width + frameW) / 2f, (height + frameH) / 2f);
    }

    /** Rect that covers the frame with a bitmap of the given size, centered. */
    public final RectF fitBitmapRect(int bitmapWidth, int bitmapHeight) {
        float w = bitmapWidth;
        float h = bitmapHeight;
        // The larger ratio covers the frame and can overflow one axis; callers draw under a clip
        // to frameBounds. A 1920×1080 bitmap in a 360×640 frame scales by 0.593 to 1137.8×640.
        float s = Math.max(frameBounds.width() / w, frameBounds.height() / h);
        float halfW = w * s / 2f;
        float halfH = h * s / 2f;
        return new RectF(frameBounds.centerX() - halfW, frameBounds.centerY() - halfH,
                frameBounds.centerX() + halfW, frameBounds.centerY() + halfH);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public CaptionLayout getCaptionLayout() { return captionLayout; }

    public CaptionStyle getStyle() { return style; }

    /**
     * Round joins and caps on the outline stroke keep sharp glyph corners from spiking at large
     * stroke widths.
     */
    public final void initPaints() {
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        textStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0xE6FFFFFF);
        dashPaint.setStrokeWidth(dp(1.5f));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dp(7), dp(5)}, 0));
        handleFillPaint.setColor(Color.WHITE);
        rebuildLayout();
    }

    /**
     * Recomputes the cached caption layout and timeline used by {@link #onDraw(Canvas)}.
     */
    public final void rebuildLayout() {
        // The swatch sample covers 0 to 1 s, which includes the fixed 0.75 s that onDraw uses in
        // swatch mode.
        ArrayList<CaptionSegment> cues = swatchMode
                ? new ArrayList<>(java.util.Arrays.asList(
                new CaptionSegment("Viral", 0.0, 0.5),
                new CaptionSegment("vibes", 0.5, 1.0)))
                : words;
        // Only allCaps and mode 1 are copied into the style used for cleaning, so the rest of the
        // live style does not affect how the cues are cleaned.
        CaptionStyle wrapStyle = new CaptionStyle();
        wrapStyle.allCaps = style.allCaps;
        wrapStyle.mode = 1;
        cues = AssGenerator.cleanCues(cues, wrapStyle);
        // The swatch uses a full-width box centred in the view in place of the user's layout.
        CaptionLayout shown = swatchMode
                ? new CaptionLayout(0.5f, 0.5f, 1.0f, 0.5f)
                : captionLayout;
        layout = AssGenerator.computeLayout(cues, style, shown);
        emphasis = style.emphasizeKeywords && !swatchMode
                ? AssGenerator.findEmphasized(cues)
                : Collections.<CaptionSegment>emptySet();
        // With no cues, groupLines is skipped. A last line ending at 5.3 s gives a 5.9 s loop.
        timeline = cues.isEmpty() ? new ArrayList<CaptionLine>()
                : AssGenerator.groupLines(cues, style, layout);
        // Loop the preview a little past the end of the last cue.
        loopDuration = timeline.isEmpty() ? 1.0 :
                timeline.get(timeline.size() - 1).end + 0.6;
        invalidate();
    }

    /**
     * Sets the image behind the captions and caches a blurred copy of it.
     */
    public final void setBackgroundImage(Bitmap bitmap, FrameMode mode) {
        // A null mode is stored as BLUR.
        this.backgroundBitmap = bitmap;
        this.frameMode = mode == null ? FrameMode.BLUR : mode;
        // Clearing first means an earlier blur never shows behind a new image.
        blurredBitmap = null;

        if (bitmap != null) {
            try {
                // A 1920×1080 image gives round(24×1080/1920) = round(13.5) = 14 rows, so the blur
                // is 24×14 scaled up to 96×56. Both max(1, …) guards keep the sizes positive.
                int smallHeight = Math.max(1,
                        Math.round(24f * bitmap.getHeight()
                                / Math.max(1, bitmap.getWidth())));
                // Downscale to 24 px wide, then scale back up to 96 px: a cheap blur.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, 24,
                        smallHeight, true);
                blurredBitmap = Bitmap.createScaledBitmap(small, 96, smallHeight * 4, true);
            } catch (Throwable ignored) {
            }
        }
        invalidate();
    }

    /**
     * With frame left 16, width 1048, centreX 0.5 and box width 0.8, the left edge is 16 +
     * 1048×0.1 = 120.8 and the right edge is 959.2.
     */
    public final void updateBoxBounds() {
        float left = frameBounds.left + frameBounds.width() * (captionLayout.centerX - captionLayout.width / 2f);
        float top = frameBounds.top + frameBounds.height() * (captionLayout.centerY - captionLayout.height / 2f);
        float right = frameBounds.left + frameBounds.width() * (captionLayout.centerX + captionLayout.width / 2f);
        float bottom = frameBounds.top + frameBounds.height() * (captionLayout.centerY + captionLayout.height / 2f);
        boxBounds.set(left, top, right, bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewW = getWidth();
        int viewH = getHeight();
        // Nothing is drawn until the view has a size.
        if (viewW <= 0 || viewH <= 0) return;

        computeFrameBounds(viewW, viewH);
        if (!swatchMode) {
            // Same aspect: draw straight. Otherwise FILL crops to cover; BLUR puts the
            // image over a blurred copy of itself, any other mode over black.
            canvas.save();
            canvas.clipRect(frameBounds);
            if (backgroundBitmap != null) {
                float imgAR = (float) backgroundBitmap.getWidth() / backgroundBitmap.getHeight();
                float rectAR = frameBounds.width() / Math.max(1f, frameBounds.height());
                // Shapes within a 4% relative difference count as equal: a 9:16 image in a 9:16
                // frame differs by 0, while a 3:4 photo (0.75) differs by about 33% and goes to
                // the mode branches.
                boolean sameShape = Math.abs(imgAR - rectAR) / rectAR < 0.04f;
                if (sameShape) {
                    canvas.drawBitmap(backgroundBitmap, null, fitBitmapRect(
                            backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), bitmapPaint);
                } else if (frameMode == FrameMode.FILL) {
                    canvas.drawBitmap(backgroundBitmap, null, fitBitmapRect(
                            backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), bitmapPaint);
                } else {
                    if (frameMode == FrameMode.BLUR && blurredBitmap != null) {
                        canvas.drawBitmap(blurredBitmap, null, fitBitmapRect(
                                blurredBitmap.getWidth(), blurredBitmap.getHeight()), bitmapPaint);
                        // Lightly darkens the blurred backdrop.
                        canvas.drawColor(0x22000000);
                    } else {
                        canvas.drawColor(Color.BLACK); // letterbox sides
                    }
                    // Using the smaller ratio makes the whole image fit inside the frame, centred
                    // over the backdrop.
                    float s = Math.min(frameBounds.width() / backgroundBitmap.getWidth(),
                            frameBounds.height() / backgroundBitmap.getHeight());
                    float w = backgroundBitmap.getWidth() * s;
                    float h = backgroundBitmap.getHeight() * s;
                    canvas.drawBitmap(backgroundBitmap, null,
                            new RectF(frameBounds.centerX() - w / 2f, frameBounds.centerY() - h / 2f,
                                    frameBounds.centerX() + w / 2f, frameBounds.centerY() + h / 2f),
                            bitmapPaint);
                }
            } else {
                // Placeholder frame: gradient with a simple head-and-shoulders silhouette.
                Paint bg = new Paint();
                bg.setShader(new LinearGradient(frameBounds.left, frameBounds.top, frameBounds.right, frameBounds.bottom,
                        0xFF2B1F66, 0xFF0F0F18, Shader.TileMode.CLAMP));
                canvas.drawRect(frameBounds, bg);
                Paint splash = new Paint(Paint.ANTI_ALIAS_FLAG);
                splash.setColor(0x22FFFFFF);
                canvas.drawCircle(frameBounds.centerX(), frameBounds.top + frameBounds.height() * 0.36f,
                        frameBounds.width() * 0.16f, splash);
                canvas.drawRoundRect(new RectF(frameBounds.left + frameBounds.width() * 0.22f,
                                frameBounds.top + frameBounds.height() * 0.48f,
                                frameBounds.right - frameBounds.width() * 0.22f,
                                frameBounds.bottom + frameBounds.height() * 0.1f),
                        frameBounds.width() * 0.2f, frameBounds.width() * 0.2f, splash);
            }
            canvas.restore();
        }
        // Converts layout units to pixels. In swatch mode a 360×130 view gives min(360/720×1.25,
        // 130/260) = min(0.625, 0.5) = 0.5.
        float scale = swatchMode
                ? Math.min(viewW / 720f * 1.25f, viewH / 260f)
                : frameBounds.width() / captionLayout.referenceWidth();
        // Swatch mode freezes time at 0.75 s, so it always shows the same frame.
        double time = swatchMode
                ? 0.75 : ((SystemClock.uptimeMillis() - startTime) / 1000.0) % loopDuration;
        CaptionLayout position = swatchMode
                ? new CaptionLayout(0.5f, 0.5f, 1.0f, 0.5f) : captionLayout;

        if (!timeline.isEmpty() && layout != null) {
            // Find the cue being spoken and count the words of the cues before it.
            CaptionLine cue = null;
            // activeWord stays 0 while no word of the cue has started yet, so the first word counts
            // as active from the cue's start.
            int spokenBase = 0, activeWord = 0;
            // A line is active from its start up to but not including its end; a time that falls
            // between lines finds none, and no text is drawn.
            for (CaptionLine c : timeline) {
                if (time >= c.start && time < c.end) {
                    cue = c;
                    break;
                }
                // Counting earlier lines' words makes the palette colours continue across lines
                // instead of restarting.
                spokenBase += c.words().size();
            }
            if (cue != null) {
                ArrayList<CueLine> rows = cue.rows;
                ArrayList<CaptionSegment> spoken = cue.words();
                // Index of the last word that has started.
                for (int k = 0; k < spoken.size(); k++) {
                    if (time >= spoken.get(k).start)
                        activeWord = k;
                }
                // The layout's fitted size, converted to view pixels.
                float fontSize = layout.fontSize * scale;
                // All three paints get the same face and size, so the glow, outline and fill
                // glyphs line up.
                Typeface typeface = loadTypeface(getContext(), layout.font);
                textFillPaint.setTypeface(typeface);
                textStrokePaint.setTypeface(typeface);
                glowPaint.setTypeface(typeface);
                textFillPaint.setTextSize(fontSize);
                textStrokePaint.setTextSize(fontSize);
                glowPaint.setTextSize(fontSize);

                Paint.FontMetrics m = textFillPaint.getFontMetrics();
                // The block is centred on the box centre: two rows at font size 40 give a line
                // height of 47.2, so topY = centreY − 47.2.
                float lineHeight = fontSize * 1.18f;
                int lines = rows.size();
                int wordIndex = 0;
                float centerX = swatchMode ? getWidth() / 2f : frameBounds.left + frameBounds.width() * position.centerX;
                float centerY = swatchMode ? getHeight() / 2f : frameBounds.top + frameBounds.height() * position.centerY;
                float topY = centerY - lines * lineHeight / 2f;
                // The space width is kept at least 0.26 of the font size.
                float spaceWidth = Math.max(textFillPaint.measureText(" "), fontSize * 0.26f);

                // Outline width follows the fitted font size, within bounds tied to the style's outline.
                float styleOutline = style.outlineWidth * scale;
                float fittedOutline = layout.fontSize / Math.max(1.0f, style.fontSize * style.sizeScale) * styleOutline;
                float outline = style.outlineWidth;
                float outlineMin = outline > 0 ? scale * 1.5f : 0;
                // The width is capped by outline×scale and by 0.5×scale plus the outline scaled to
                // the fitted size, with a floor of 1.5×scale whenever the style has an outline.
                // For scale 2, outline 4, style size 60, sizeScale 1 and fitted size 45: fitted =
                // 45/60×8 = 6, the cap is min(8, 7) = 7, and the floor is 3, so the result is 7.
                float outlineWidth = Math.max(outlineMin, Math.min(outline * scale, scale * 0.5f + fittedOutline));
                // Pop-in: the cue grows from 94% to full size over its first 0.11 s.
                float growth = 1.0f;
                // For example, 0.055 s into the line the growth is 0.94 + 0.03 = 0.97, centred on
                // the block.
                if (style.fadeIn) {
                    double sinceStart = time - cue.start;
                    growth = sinceStart < 0.11
                            ? (float) (0.94 + 0.06 * sinceStart / 0.11) : 1f;
                }

                canvas.save();
                if (growth != 1f)
                    canvas.scale(growth, growth, centerX, centerY);
                for (int line = 0; line < lines; line++) {
                    ArrayList<CaptionSegment> row = rows.get(line).words;
                    // Widths are measured once per row and reused for the row box, the pill, the
                    // sweep clip and moving the cursor.
                    float[] widths = new float[row.size()];
                    float rowWidth = 0;
                    for (int i = 0; i < row.size(); i++) {
                        widths[i] = textFillPaint.measureText(row.get(i).text);
                        rowWidth += widths[i] + (i > 0 ? spaceWidth : 0);
                    }
                    // Each row is centred on centerX.
                    float cursorX = centerX - rowWidth / 2f;
                    // baseline that centers the row vertically in its line slot
                    float y = topY + line * lineHeight + lineHeight / 2f - (m.ascent + m.descent) / 2f;

                    // The row box is padded by max(4, outlineWidth)×scale, and its vertical extent
                    // follows the font's ascent and descent.
                    if (style.backgroundBox) {
                        float padX = Math.max(4, style.outlineWidth) * scale;
                        backgroundPaint.setColor(style.boxColor);
                        canvas.drawRoundRect(
                                new RectF(cursorX - padX, y + m.ascent * 0.92f - padX * 0.4f,
                                        cursorX + rowWidth + padX, y + m.descent + padX * 0.4f),
                                6 * scale, 6 * scale, backgroundPaint);
                    }
                    for (int i = 0; i < row.size(); i++) {
                        String text = row.get(i).text;
                        // wordIndex counts across all rows of the line and is compared with
                        // activeWord taken from cue.words(), so the rows must list the words in
                        // that same order. Modes 1 and 4 never light a word here.
                        boolean lit = (activeWord == wordIndex) && style.mode != 1 && style.mode != 4;
                        // Mode 6 reveals words one by one.
                        boolean visible = style.mode != 6 || wordIndex <= activeWord;
                        // The palette index is spokenBase + wordIndex modulo 4; for example, the
                        // fifth word of a line that follows a three-word line uses (3 + 4) % 4 =
                        // 3.
                        int usedColor = style.multiColor
                                ? PALETTE[(spokenBase + wordIndex) % PALETTE.length]
                                : style.highlightColor;
                        if (visible) {
                            canvas.save();
                            float tw = widths[i];
                            if (lit) {
                                // Modes 3 and 6 pop the active word from 88% to 112%.
                                if (style.mode == 3 || style.mode == 6) {
                                    // The scale rises linearly from 0.88 to 1.12 over 0.09 s (so
                                    // 1.0 at 0.045 s) and then holds at 1.12, pivoting on the
                                    // word's centre.
                                    double growTime = time - spoken.get(wordIndex).start;
                                    float s = growTime < 0.09
                                            ? (float) (growTime * 0.2400000000000001 / 0.09 + 0.88) : 1.12f;
                                    canvas.scale(s, s, cursorX + tw / 2f, y + (m.ascent + m.descent) / 2f);
                                }
                            }
                            if (lit && style.mode == 5) {
                                // Mode 5 draws a pill behind the active word.
                                Rect probeBounds = new Rect();
                                // Using a fixed probe string per script, not the word itself,
                                // gives every pill in a script the same height whatever glyphs the
                                // word has.
                                String probe = FontRegistry.hasDevanagari(text)
                                        ? "\u0915\u093f\u092a\u094d\u0930\u0947\u0902\u0915\u0941"
                                        : "Hg";
                                textFillPaint.getTextBounds(probe, 0, probe.length(), probeBounds);
                                float padX = fontSize * 0.1f;
                                RectF wordRect = new RectF(cursorX - padX, y + probeBounds.top - padX, cursorX + tw + padX, y + probeBounds.bottom + padX * 0.6f);
                                float corner = wordRect.height() * 0.28f;
                                backgroundPaint.setColor(usedColor);
                                canvas.drawRoundRect(wordRect, corner, corner, backgroundPaint);
                            }
                            boolean boxed = lit && style.mode == 5;
                            // Unlit words, and lit words in mode 5 whose pill already carries the
                            // highlight, switch to the emphasis colour or the text colour; other
                            // lit words keep the palette or highlight colour.
                            if (!lit || style.mode == 5) {
                                if (emphasis.contains(row.get(i))) {
                                    // Emphasised words take green, or yellow when the highlight is already green.
                                    int rgb = style.highlightColor & 0xFFFFFF;
                                    usedColor = rgb != 0x3DFF5A && rgb != 0x22C55E && rgb != 0x00FF00
                                            ? 0xFF3DFF5A : 0xFFFFE500;
                                } else {
                                    usedColor = style.textColor;
                                }
                            }

                            boxedDrawn = boxed;
                            // The pilled word gets no outline or glow, so nothing spills over the
                            // pill.
                            float spread = boxed ? 0f : outlineWidth;
                            // Drawing order is glow, shadow, outline, fill, with each layer
                            // painted over the previous one.
                            if (style.glow > 0 && !boxed) {
                                glowPaint.setStrokeWidth((style.glow * 1.4f + style.outlineWidth) * scale * 2f);
                                glowPaint.setColor(style.outlineColor);
                                float glowBlur = Math.max(1f, style.glow * scale * 1.6f);
                                glowPaint.setMaskFilter(new BlurMaskFilter(glowBlur, BlurMaskFilter.Blur.NORMAL));
                                canvas.drawText(text, cursorX, y, glowPaint);
                            }
                            // The shadow is skipped with a row box or a pill. It draws a stroke
                            // and then a fill, both offset down and to the right by
                            // shadowRadius×scale.
                            if (style.shadowRadius > 0 && !style.backgroundBox && !boxedDrawn) {
                                // drop shadow
                                float shadowOffset = style.shadowRadius * scale;
                                int shadowColor = style.shadowColor;
                                if (spread > 0f) {
                                    textStrokePaint.setStrokeWidth(spread * 2f);
                                    textStrokePaint.setColor(shadowColor);
                                    canvas.drawText(text, cursorX + shadowOffset, y + shadowOffset, textStrokePaint);
                                }
                                textFillPaint.setColor(shadowColor);
                                canvas.drawText(text, cursorX + shadowOffset, y + shadowOffset, textFillPaint);
                            }
                            // The stroke is drawn at twice the spread because a stroke is centred
                            // on the glyph edge, so only half of it lies outside the glyph.
                            if (spread > 0f && !style.backgroundBox) {
                                textStrokePaint.setStrokeWidth(spread * 2f);
                                textStrokePaint.setColor(style.outlineColor);
                                canvas.drawText(text, cursorX, y, textStrokePaint);
                            }
                            textFillPaint.setColor(usedColor);
                            canvas.drawText(text, cursorX, y, textFillPaint);
                            boxedDrawn = false;

                            // Mode 4 fills the word with the highlight colour as it is spoken.
                            if (style.mode == 4) {
                                CaptionSegment spokenWord = spoken.get(wordIndex);
                                double nextStart = wordIndex + 1 < spoken.size()
                                        ? spoken.get(wordIndex + 1).start : spokenWord.end;
                                float p = (float) Math.max(0.0, Math.min(1.0,
                                        (time - spokenWord.start) / Math.max(0.05, nextStart - spokenWord.start)));
                                if (p > 0) {
                                    canvas.save();
                                    canvas.clipRect(cursorX - outlineWidth, y + m.ascent - outlineWidth,
                                            cursorX + tw * p, y + m.descent + outlineWidth);
                                    textFillPaint.setColor(style.highlightColor);
                                    canvas.drawText(text, cursorX, y, textFillPaint);
                                    canvas.restore();
                                }
                            }
                            canvas.restore();
                        }
                        // The cursor advances for every word, drawn or not, so hidden mode 6 words
                        // still keep their place.
                        cursorX += widths[i] + spaceWidth;
                        wordIndex++;
                    }
                }
                canvas.restore();
            }
        }
        // Playback progress strip along the bottom of the frame.
        if (!swatchMode && style.showProgress) {
            // The strip is 10×scale tall, and its fill is the elapsed fraction of the loop, capped
            // at 1.
            float trackY = frameBounds.bottom - 10f * scale;
            dimPaint.setColor(0x66000000);
            canvas.drawRect(frameBounds.left, trackY, frameBounds.right, frameBounds.bottom, dimPaint);
            dimPaint.setColor(style.highlightColor);
            canvas.drawRect(frameBounds.left, trackY, frameBounds.left + frameBounds.width() *
                    (float) Math.min(1.0, time / Math.max(0.1, loopDuration)), frameBounds.bottom, dimPaint);
        }

        if (!swatchMode && editable) {
            // boxBounds is refreshed here on every draw; the touch code calls updateBoxBounds
            // itself because the layout may have changed since the last draw.
            updateBoxBounds();
            backgroundPaint.setColor(dragging ? 0x26FFFFFF : 0x14FFFFFF);
            canvas.drawRoundRect(boxBounds, dp(12), dp(12), backgroundPaint);
            canvas.drawRoundRect(boxBounds, dp(12), dp(12), dashPaint);
            float handleX = boxBounds.right;
            float handleY = boxBounds.bottom;
            float handleRadius = dp(touchMode == TOUCH_MODE_SCALE ? 14 : 12);
            handleShadowPaint.setColor(0x55000000);
            canvas.drawCircle(handleX, handleY + dp(1.5f), handleRadius + dp(1f), handleShadowPaint);
            canvas.drawCircle(handleX, handleY, handleRadius, handleFillPaint);
            // Diagonal double-arrow resize glyph.
            handleStrokePaint.setColor(0xFF7C3AED);
            handleStrokePaint.setStyle(Paint.Style.STROKE);
            handleStrokePaint.setStrokeWidth(dp(2));
            handleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
            handleStrokePaint.setStrokeJoin(Paint.Join.ROUND);
            // For a 24 px handle the arrow tips sit 10.8 px from the centre on each axis, and the
            // chevron arms are 7.68 px long.
            float d = handleRadius * 0.45f, len = handleRadius * 0.32f;
            canvas.drawLine(handleX - d, handleY - d, handleX + d, handleY + d, handleStrokePaint);
            Path hChevron = new Path();
            hChevron.moveTo(handleX - d + len, handleY - d);
            hChevron.lineTo(handleX - d, handleY - d);
            hChevron.lineTo(handleX - d, handleY - d + len);
            hChevron.moveTo(handleX + d - len, handleY + d);
            hChevron.lineTo(handleX + d, handleY + d);
            hChevron.lineTo(handleX + d, handleY + d - len);
            canvas.drawPath(hChevron, handleStrokePaint);

            // Shaded areas and alignment guides, shown only while dragging.
            if (dragging && !frameBounds.isEmpty()) {
                // Frames narrower than 0.8 width-to-height also get a strip on the right, above
                // the taller bottom band.
                if (captionLayout.aspectRatio < 0.8f) {
                    // bottom band plus a strip along the right edge
                    canvas.drawRect(frameBounds.left, frameBounds.bottom - frameBounds.height() * 0.14f,
                            frameBounds.right, frameBounds.bottom, guideMaskPaint);
                    canvas.drawRect(frameBounds.right - frameBounds.width() * 0.12f,
                            frameBounds.top + frameBounds.height() * 0.45f,
                            frameBounds.right, frameBounds.bottom - frameBounds.height() * 0.14f, guideMaskPaint);
                } else {
                    // bottom band only
                    canvas.drawRect(frameBounds.left, frameBounds.bottom - frameBounds.height() * 0.08f,
                            frameBounds.right, frameBounds.bottom, guideMaskPaint);
                }
                // There is only one x guide, at 0.5, so any latched x index draws the centre line.
                if (guideXIndex >= 0) {
                    float gx = frameBounds.left + frameBounds.width() * 0.5f;
                    canvas.drawLine(gx, frameBounds.top, gx, frameBounds.bottom, guideLinePaint);
                }
                if (guideYIndex >= 0) {
                    // guideYIndex indexes GUIDE_FRACTIONS, the same array given to snapToGuide.
                    float gy = frameBounds.top + frameBounds.height() * GUIDE_FRACTIONS[guideYIndex];
                    canvas.drawLine(frameBounds.left, gy, frameBounds.right, gy, guideLinePaint);
                }
            }
        }
        // Redraws every frame while animating, shown and not a swatch; once hidden the loop stops
        // until something calls invalidate again.
        if (animate && !swatchMode && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeFrameBounds(w, h);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Non-editable and swatch views leave touches to the default View handling.
        if (!editable || swatchMode) return super.onTouchEvent(event);
        // Quick scale is turned off so a double-tap-and-drag does not start a scale gesture.
        if (scaleDetector == null) {
            guideLinePaint.setColor(0xFFFFD60A);
            guideLinePaint.setStrokeWidth(dp(1.2f));
            guideMaskPaint.setColor(0x33FF3B5C);
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener(this));
            scaleDetector.setQuickScaleEnabled(false);
            gestureDetector = new GestureDetector(getContext(), new CaptionPreviewGestureListener(this));
        }
        // Both detectors see every event before the switch below. Their listeners hold this view.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = TOUCH_MODE_NONE;
                dragging = false;
                updateBoxBounds();
                // The handle is tested before the frame, so a press near the corner resizes even
                // when it falls just outside the frame.
                if (Math.hypot(x - boxBounds.right, y - boxBounds.bottom) < dp(30)) {
                    touchMode = TOUCH_MODE_SCALE;
                    captureBaseState();
                    // Measured from the box centre, the same point captureBaseState stores as the
                    // pivot.
                    resizeStartDistance = Math.max(dp(24), (float) Math.hypot(
                            x - boxBounds.centerX(), y - boxBounds.centerY()));
                    invalidate();
                }
                // A press on neither the handle nor the frame returns false, so this view gets no
                // more events for that gesture.
                if (touchMode == TOUCH_MODE_NONE && frameBounds.contains(x, y)) touchMode = TOUCH_MODE_MOVE;
                touchDownX = x;
                touchDownY = y;
                baseLayout.centerX = captionLayout.centerX;
                baseLayout.centerY = captionLayout.centerY;
                baseLayout.width = captionLayout.width;
                baseLayout.height = captionLayout.height;
                // Clearing the latched guides keeps stickiness from carrying into a new gesture.
                guideXIndex = guideYIndex = -1;
                // Keeps a parent from taking over the gesture once this view has claimed it.
                if (touchMode != TOUCH_MODE_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return touchMode != TOUCH_MODE_NONE;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TOUCH_MODE_PINCH_SCALE) return true; // the pinch handles it
                if (event.getPointerCount() > 1) return true; // no multi-finger move
                if (touchMode == TOUCH_MODE_MOVE) {
                    float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // A move must first pass the system touch slop; once dragging, it follows the
                    // finger with no threshold.
                    if (!dragging && Math.hypot(x - touchDownX, y - touchDownY) < touchSlop) return true;
                    dragging = true;
                    CaptionLayout next = baseLayout.copy();
                    // The offset is taken from the down point in frame fractions: 104.8 px to the
                    // right on a 1048 px frame adds 0.1 to centreX.
                    next.centerX = baseLayout.centerX + (x - touchDownX) / frameBounds.width();
                    next.centerY = baseLayout.centerY + (y - touchDownY) / frameBounds.height();
                    // Clamping before snapping means guides are measured against a position the
                    // box can actually reach.
                    next.clamp();
                    // Snap within 10dp of a guide, release past 18dp.
                    float entryPullX = dp(10) / frameBounds.width();
                    float exitPullX = dp(18) / frameBounds.width();
                    float entryPullY = dp(10) / frameBounds.height();
                    float exitPullY = dp(18) / frameBounds.height();
                    float[] snappedX = snapToGuide(next.centerX, entryPullX,
                            exitPullX, guideXIndex, new float[]{0.5f});
                    float[] snappedY = snapToGuide(next.centerY, entryPullY,
                            exitPullY, guideYIndex, GUIDE_FRACTIONS);
                    int gx = (int) snappedX[1];
                    int gy = (int) snappedY[1];
                    // Ticks only on latching to a new guide, not on every move while it is held.
                    if ((gx >= 0 && gx != guideXIndex) || (gy >= 0 && gy != guideYIndex)) {
                        try {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        } catch (Throwable ignored) {
                        }
                    }
                    guideXIndex = gx;
                    guideYIndex = gy;
                    captionLayout.centerX = snappedX[0];
                    captionLayout.centerY = snappedY[0];
                    // Clamped again because the snapped centre can sit outside the box's allowed
                    // range; the notify passes false, so a move redraws without rebuilding the
                    // text layout.
                    captionLayout.clamp();
                    notifyLayoutChanged(false);
                    return true;
                }
                if (touchMode == TOUCH_MODE_SCALE) {
                    dragging = true;
                    // The scale follows the finger's distance from the pivot: base 1.0, started at
                    // 40 px, now at 60 px gives 1.5, which is clamped to 1.5 within the range and
                    // reported as not committed.
                    float d = (float) Math.hypot(x - pivotX, y - pivotY);
                    applyScale(baseScale * d / resizeStartDistance, false);
                    return true;
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The flags are read before the reset below clears them.
                boolean wasDragging = dragging;
                boolean resized = touchMode == TOUCH_MODE_SCALE || touchMode == TOUCH_MODE_PINCH_SCALE;
                // Resetting the mode first lets the following notifyLayoutChanged reach its
                // listener.
                touchMode = TOUCH_MODE_NONE;
                dragging = false;
                guideXIndex = guideYIndex = -1;
                invalidate();
                if (wasDragging) notifyLayoutChanged(false);
                // A plain tap with no drag reports nothing; after a drag or resize the final scale
                // is sent as committed.
                if (wasDragging && resized && sizeChangeListener != null) {
                    // Commit the size once the fingers lift.
                    sizeChangeListener.onSizeScaleChanged(style.sizeScale, true);
                }
                // Release ends the gesture with performClick, so click handling and accessibility
                // see the tap.
                super.performClick();
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
        invalidate();
    }

    public void setCaptionLayout(CaptionLayout l) {
        // The frame is recomputed at once because the new layout may carry a different aspect
        // ratio; before layout the view size is 0.
        this.captionLayout = l.copy();
        computeFrameBounds(getWidth(), getHeight());
        rebuildLayout();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public void setFrameMode(FrameMode mode) {
        this.frameMode = mode;
        invalidate();
    }

    public void setOnLayoutChange(LayoutChangeListener listener) {
        this.layoutChangeListener = listener;
    }

    public void setOnSizeChange(PreviewTarget listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Uses the first nine seconds of the given words as preview text, shifted to
     * start at 0.2 s; null or empty restores the default sample.
     */
    public void setSampleWords(List<CaptionSegment> sample) {
        if (sample == null || sample.isEmpty()) {
            words = defaultWords();
            rebuildLayout();
            return;
        }
        ArrayList<CaptionSegment> out = new ArrayList<>();
        double t0 = sample.get(0).start;
        // Times are shifted so the first word starts at 0.2 s: a sample starting at 12.0 maps 12.0
        // to 0.2. The loop stops at the first word starting more than 9 s after the first,
        // dropping every word after it.
        for (CaptionSegment segment : sample) {
            double local = segment.start - t0;
            if (local > 9.0) break;
            out.add(segment.shifted(-t0 + 0.2));
        }
        words = out;
        rebuildLayout();
    }

    public void setSizeScale(float scale) {
        // Captures the current state first, so the new scale is applied against the present box
        // and reported as committed.
        captureBaseState();
        applyScale(scale, true);
    }

    public void setStyle(CaptionStyle s) {
        // Holds the object rebuilt by CaptionStyle.fromJson from s.toJson() rather than s itself,
        // and applyScale later writes sizeScale into that held object.
        this.style = CaptionStyle.fromJson(s.toJson());
        rebuildLayout();
    }

    public void setSwatch(boolean swatch) {
        // editable follows the swatch flag, so a swatch ignores touches and draws no edit box.
        this.swatchMode = swatch;
        editable = !swatch;
        rebuildLayout();
    }
}
