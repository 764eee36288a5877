/*
 * Turns timed caption words into a complete ASS subtitle script. buildAss runs the whole pipeline.
 * cleanCues tidies, merges and re-times the words, which may then be clipped to a duration.
 * computeLayout picks the font, size and limits, and groupLines packs words into blocks of rows
 * and gives each block its on-screen window. Each block is then written as dialogue events
 * according to the style mode (cue-timed, per-word highlight, pill, karaoke or static text),
 * followed by an optional progress bar. Text widths all go through measureWidth and the shared
 * volatile measurer, and the static tables are filled once in the static initializer.
 */
package app.ui;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds Advanced SubStation Alpha (ASS) scripts from timed caption words.
 */
public abstract class AssGenerator {

    /**
     * Picks words worth highlighting (numbers or keywords), keeping at least four words between picks.
     */
    public static Set findEmphasized(ArrayList segments) {
        // The set compares by object identity, so a word is found only when buildAss later checks
        // the very same cleaned segment objects that groupLines placed into blocks, not any
        // segment with equal text.
        Set result = Collections.newSetFromMap(new IdentityHashMap());
        // Starting at -10 lets a qualifying word at index 0 pass the spacing test below, because 0
        // - (-10) = 10, which is not under 4.
        int lastPickedIdx = -10;
        for (int i = 0; i < segments.size(); i++) {
            CaptionSegment captionSegment = (CaptionSegment) segments.get(i);
            // Only per-word segments with a negative group can be emphasized; words timed as part
            // of a cue group are always skipped.
            if (captionSegment.group >= 0) continue;
            String word = captionSegment.text;
            // Lowercasing and removing punctuation, symbols, whitespace and both danda marks lets
            // "Money!" match "money" in the set. A null word, or one made only of such characters,
            // ends up empty and is skipped.
            String normalized = word == null ? "" : word.toLowerCase(Locale.ROOT)
                    .replaceAll("[\\p{P}\\p{S}\\s\u0964\u0965]+", "");
            if (normalized.isEmpty()) continue;
            // The digit class also covers the Devanagari digit range, so any word containing a
            // digit in either script qualifies regardless of the keyword set.
            boolean boldWorthy =
                    normalized.matches(".*[0-9\u0966-\u096f].*")
                            || emphasisWords.contains(normalized);
            if (!boldWorthy) continue;
            // The window moves only on a pick. For example, after a pick at index 2, index 5 is
            // rejected (5 - 2 = 3) and index 6 is accepted; a rejected candidate never resets the
            // spacing.
            if (i - lastPickedIdx < 4) continue;
            result.add(captionSegment);
            lastPickedIdx = i;
        }
        return result;
    }

    /**
     * The result multiplies widths. computeLayout divides the usable width by it, and buildAss
     * uses it to reserve edge room and to stretch the block height in per-word modes. Single-word
     * chunks get 1.07, larger chunks 1.13, and modes other than 3 and 6 get 1.
     */
    public static float letterSpacingFactor(CaptionStyle captionStyle) {
        if (!(captionStyle.mode == 3 || captionStyle.mode == 6)) {
            return 1.0f;
        }
        return captionStyle.wordsPerChunk <= 1 ? 1.07f : 1.13f;
    }

    /**
     * Four ARGB colours that multiColor mode cycles through by running word index modulo 4.
     */
    public static final int[] KARAOKE_COLORS;
    public static final MediaHelper fallbackMeasurer;
    /**
     * Volatile so that a measurer assigned from another thread is seen by later measureWidth
     * calls; it starts out as fallbackMeasurer.
     */
    public static volatile TextWidthMeasure measurer;
    /**
     * Holds lowercase, punctuation-free forms, because findEmphasized compares against normalized
     * words.
     */
    public static final HashSet emphasisWords;
    /** Per-font vertical ink bounds, as fractions of the font size. */
    public static final HashMap<String, float[]> fontMetrics;

    /**
     * Mode 3 enlarges only rows with more than one word, by 8%; mode 6 enlarges every row by 6%.
     * The same value later becomes the \fscx/\fscy percentage in the pop animation.
     */
    public static float scaleFactor(CaptionStyle captionStyle, boolean isSingleWord) {
        if (captionStyle.mode == 3) {
            return !isSingleWord ? 1.08f : 1.0f;
        }
        return captionStyle.mode == 6 ? 1.06f : 1.0f;
    }

    /**
     * Besides ".", "?" and "!", the single and double danda count as sentence ends. This drives
     * both the sentenceEnd flag and the block breaks in groupLines.
     */
    public static boolean endsSentence(String word) {
        return word.endsWith(".")
                || word.endsWith("?")
                || word.endsWith("!")
                || word.endsWith("\u0964")
                || word.endsWith("\u0965");
    }

    /**
     * Appends a dialogue line, preceded by a blurred glow copy on layer 0 when glow is enabled.
     */
    public static void appendDialogue(StringBuilder sb, CaptionStyle captionStyle, double start, double end,
                                      String style, String text) {
        // The copy goes on layer 0 so the real text on layer 1 renders above it. outlineTags sets
        // the fill alpha to FF, so only the blurred border of the copy shows. The \c pattern
        // matches only six uppercase hex digits, which is the form toAssRgb emits.
        if (captionStyle.glow > 0.0f) {
            // text must start with "{" and contain "}". The override block is copied to layer 0
            // with its \c tags removed and glow outline tags added; the text after the brace is
            // kept.
            int closeBrace = text.indexOf('}');
            String overrides = text.substring(1, closeBrace);
            sb.append(dialogueLine(0, start, end, style,
                    "{" + overrides.replaceAll("\\\\c&H[0-9A-F]{6}&", "") + outlineTags(captionStyle) + "}" +
                            text.substring(closeBrace + 1)));
        }
        sb.append(dialogueLine(1, start, end, style, text));
    }

    /**
     * Rounds half up to an integer string, e.g. 12.5 gives "13"; drawing coordinates are written
     * in whole pixels.
     */
    public static String formatRounded(float value) {
        return String.valueOf(Math.round(value));
    }

    public static float spaceWidth(FontInfo fontInfo, float size) {
        // The gap is measured as width("a a") minus twice width("a"), so the font's real space is
        // used. It is floored at 0.22 × size, e.g. 11 at size 50, so a measurer returning zero or
        // a kerned-away space still leaves a gap.
        return Math.max(0.22f * size, measureWidth(fontInfo, "a a", size) - 2.0f * measureWidth(fontInfo, "a", size));
    }

    /**
     * Two passes. The first filters characters, glues marks and punctuation onto the previous
     * word, and fixes missing times. The second strips edge punctuation, applies caps and removes
     * overlaps between neighbouring words. Only new segments are built; the input segments are
     * read but not assigned to. A null list gives an empty result.
     */
    public static ArrayList cleanCues(List list, CaptionStyle captionStyle) {
        ArrayList mergedWords = new ArrayList();
        if (list == null) {
            return mergedWords;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            CaptionSegment captionSegment = (CaptionSegment) it.next();
            if (captionSegment == null) {
                continue;
            }
            double segmentEnd = captionSegment.end;
            double segmentStart = captionSegment.start;
            String rawText = captionSegment.text;
            if (rawText == null) {
                continue;
            }
            // Line breaks become spaces before filtering, so a word can never carry a raw newline
            // into the script.
            String singleLine = rawText.replace('\n', ' ').replace('\r', ' ');
            StringBuilder sb = new StringBuilder(singleLine.length());
            int i = 0;
            while (i < singleLine.length()) {
                // Walking by code point, and advancing by its char count, keeps surrogate pairs
                // together so a supplementary character is tested and kept or dropped as a whole.
                int codePoint = singleLine.codePointAt(i);
                i += Character.charCount(codePoint);
                // Any code point listed here is dropped. This includes everything at or above
                // 126976 and the whole 57344–63743 private-use range.
                boolean isEmoji = codePoint >= 126976
                        || (codePoint >= 9728 && codePoint <= 10175)
                        || (codePoint >= 11008 && codePoint <= 11263)
                        || codePoint == 65039
                        || codePoint == 65038
                        || codePoint == 8419
                        || (codePoint >= 57344 && codePoint <= 63743)
                        || codePoint == 8252
                        || codePoint == 8265
                        || codePoint == 8505
                        || (codePoint >= 8596 && codePoint <= 8601)
                        || (codePoint >= 8617 && codePoint <= 8618)
                        || (codePoint >= 8986 && codePoint <= 8987)
                        || codePoint == 9000
                        || codePoint == 9167
                        || (codePoint >= 9193 && codePoint <= 9203)
                        || (codePoint >= 9208 && codePoint <= 9210)
                        || codePoint == 9410
                        || (codePoint >= 9642 && codePoint <= 9643)
                        || codePoint == 9654
                        || codePoint == 9664
                        || (codePoint >= 9723 && codePoint <= 9726)
                        || (codePoint >= 10548 && codePoint <= 10549)
                        || codePoint == 12336
                        || codePoint == 12349
                        || codePoint == 12951
                        || codePoint == 12953;
                // The joiner survives only right after a Devanagari character already kept in this
                // word; at the word start or after other text it is dropped.
                if (codePoint == 8205) {
                    // a zero-width joiner is kept only inside Devanagari text
                    isEmoji = !(sb.length() > 0
                            && sb.charAt(sb.length() - 1) >= '\u0900'
                            && sb.charAt(sb.length() - 1) <= '\u097f');
                }
                if (!isEmoji) {
                    sb.appendCodePoint(codePoint);
                }
            }
            // A word made entirely of dropped characters trims to empty and is discarded together
            // with its timing.
            String trimmed = sb.toString().trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // A NaN start becomes 0, a negative start is clamped to 0, and a NaN end falls back to
            // the start; the 50 ms minimum added below keeps such words visible.
            double start = Double.isNaN(segmentStart) ? 0.0d : Math.max(0.0d, segmentStart);
            if (Double.isNaN(segmentEnd)) {
                segmentEnd = start;
            }
            // Merging joins this word onto the last merged word, which is replaced in place at
            // size - 1. It happens when the word begins with a combining mark, when the previous
            // word is a short halant-ended fragment, or when the word is only punctuation. The two
            // must also share a group and this word must start less than 0.6 s after the previous
            // one ends. Example: "," at 1.3 s after "hello" ending 1.0 s gives "hello," with the
            // previous start and end max(1.0, end of ",").
            if (!mergedWords.isEmpty()) {
                CaptionSegment previous = (CaptionSegment) AspectUtils.fromEnd(mergedWords, 1);
                String previousText = previous.text;
                double previousEnd = previous.end;
                boolean danglingHalant = false;
                // Only non-combining characters are counted. A word of two base letters plus a
                // halant counts 2, so it is a dangling fragment and the next word attaches to it.
                if (previousText.endsWith("\u094d")) {
                    int baseChars = 0;
                    for (int k = 0; k < previousText.length(); k++) {
                        if (!isCombiningMark(previousText.charAt(k))) {
                            baseChars++;
                        }
                    }
                    danglingHalant = baseChars <= 2;
                }
                boolean attach = isCombiningMark(trimmed.charAt(0)) || danglingHalant || isPunctuationOnly(trimmed);
                // The gap may be negative when words overlap, which still allows the join; a group
                // mismatch always prevents it.
                if (attach && start - previousEnd < 0.6d && previous.group == captionSegment.group) {
                    CaptionSegment joined = new CaptionSegment(
                            Texts.concat(previousText, trimmed),
                            previous.start,
                            Math.max(previousEnd, segmentEnd));
                    joined.group = previous.group;
                    mergedWords.set(mergedWords.size() - 1, joined);
                    continue;
                }
            }
            // Punctuation that cannot attach to anything at the very start is dropped. Later
            // punctuation that fails the merge test is kept as a word of its own.
            if (isPunctuationOnly(trimmed) && mergedWords.isEmpty()) {
                continue;
            }
            // Every kept word lasts at least 50 ms, which also covers the case where the end fell
            // back to the start.
            CaptionSegment cleaned = new CaptionSegment(trimmed, start, Math.max(segmentEnd, start + 0.05d));
            cleaned.group = captionSegment.group;
            cleaned.sentenceEnd = captionSegment.sentenceEnd;
            mergedWords.add(cleaned);
        }
        ArrayList cleanedWords = new ArrayList();
        // Modes 1 and 4 keep punctuation as written; every other mode strips it from word edges.
        boolean stripPunctuation = captionStyle.mode != 1 && captionStyle.mode != 4;
        for (int idx = 0; idx < mergedWords.size(); idx++) {
            CaptionSegment source = (CaptionSegment) mergedWords.get(idx);
            String text = source.text;
            // The flag is computed before stripping, so removing a trailing "." does not lose the
            // sentence end. The input's own sentenceEnd flag is honoured only for grouped words.
            boolean sentenceEnd = endsSentence(text) || (source.group >= 0 && source.sentenceEnd);
            if (stripPunctuation) {
                // Each strip loop stops at one character, so "..." becomes "." rather than empty.
                // Example: "\"Hello,\"" loses the trailing quote and comma, then the leading
                // quote, giving "Hello".
                while (text.length() > 1) {
                    char ch = text.charAt(text.length() - 1);
                    if (ch != ',' && ch != '.' && ch != ';' && ch != ':' && ch != '\u0964'
                            && ch != '\u0965' && ch != '"' && ch != '\u201d' && ch != '\u2026') {
                        break;
                    }
                    text = text.substring(0, text.length() - 1);
                }
                while (text.length() > 1) {
                    char ch = text.charAt(0);
                    if (ch != '"' && ch != '\u201c' && ch != '\'' && ch != '(' && ch != '[') {
                        break;
                    }
                    text = text.substring(1);
                }
                // drop closing brackets that have no opening partner
                while (text.length() > 1) {
                    char ch = text.charAt(text.length() - 1);
                    if ((ch != ')' || text.indexOf('(') >= 0) && (ch != ']' || text.indexOf('[') >= 0)) {
                        break;
                    }
                    text = text.substring(0, text.length() - 1);
                }
            }
            if (captionStyle.allCaps) {
                text = text.toUpperCase(Locale.ROOT);
            }
            double wordStart = source.start;
            double wordEnd = source.end;
            // Words inside the same non-negative group keep their times. Otherwise each word
            // starts at least 20 ms after the previous start, and the previous word is cut to end
            // where this one starts. Example: previous 1.00–1.50 and current start 1.01 give a
            // current start of 1.02 and a previous end of 1.02.
            if (!cleanedWords.isEmpty()) {
                CaptionSegment previous = (CaptionSegment) AspectUtils.fromEnd(cleanedWords, 1);
                int group = source.group;
                if (!(group >= 0 && previous.group == group)) {
                    double minStart = previous.start + 0.02d;
                    if (wordStart < minStart) {
                        wordStart = minStart;
                    }
                    if (previous.end > wordStart) {
                        cleanedWords.set(cleanedWords.size() - 1, previous.withTimes(previous.start, wordStart));
                    }
                }
            }
            // The 50 ms minimum is applied again because the start may have been pushed later than
            // the original end.
            CaptionSegment result = new CaptionSegment(text, wordStart, Math.max(wordEnd, wordStart + 0.05d));
            result.sentenceEnd = sentenceEnd;
            result.group = source.group;
            cleanedWords.add(result);
        }
        return cleanedWords;
    }

    public static LayoutResult computeLayout(ArrayList words, CaptionStyle captionStyle, CaptionLayout captionLayout) {
        // The joined text is used only to test for Devanagari, both for the font fallback and for
        // the size boost.
        StringBuilder sb = new StringBuilder();
        Iterator it = words.iterator();
        while (it.hasNext()) {
            sb.append(((CaptionSegment) it.next()).text).append(' ');
        }
        LayoutResult layoutResult = new LayoutResult();
        FontInfo requested = FontRegistry.forKey(captionStyle.fontKey);
        String fontKey = requested.key;
        // fonts without Devanagari glyphs fall back to one that has them
        layoutResult.font = (requested.devanagari || !FontRegistry.hasDevanagari(sb))
                ? requested
                : FontRegistry.forKey(
                        (fontKey.equals("anton") || fontKey.equals("bebas"))
                                ? "baloo"
                                : "poppins");
        // A horizontal clearance of the outline width plus 10 is taken from each side of the
        // usable width.
        float margin =
                Math.max(
                                captionStyle.outlineWidth,
                                captionStyle.backgroundBox ? captionStyle.outlineWidth : 0.0f)
                        + 10.0f;
        int playResX = captionLayout.playResX();
        // Landscape frames are 720 high. Narrower frames grow to keep the aspect ratio, rounded to
        // an even number, e.g. aspect 0.5625 gives round(1280/2)×2 = 1280.
        int playResY =
                captionLayout.aspectRatio >= 1.0f
                        ? 720
                        : Math.round((720.0f / captionLayout.aspectRatio) / 2.0f) * 2;
        // The layout width fraction of playResX is capped at playResX - 24, reduced by both
        // margins, and never below 80.
        layoutResult.maxWidth =
                Math.max(
                        80.0f,
                        Math.min(
                                        captionLayout.width * playResX,
                                        playResX - 24)
                                - 2.0f * margin);
        layoutResult.maxHeight = Math.max(40.0f, captionLayout.height * playResY);
        // frameMargin takes the largest of the outline, the box border (at least 4) and the glow
        // spread (outline + 2.4 × glow), plus 8. Example: playResX 720, outline 4, no box or glow
        // gives 12, and in a spaced mode (720 - 24) / 1.13 ≈ 616 limits the width.
        float frameMargin =
                Math.max(
                        captionStyle.outlineWidth,
                        Math.max(
                                captionStyle.backgroundBox
                                        ? Math.max(4.0f, captionStyle.outlineWidth)
                                        : 0.0f,
                                captionStyle.glow > 0.0f
                                        ? captionStyle.outlineWidth + (captionStyle.glow * 2.4f)
                                        : 0.0f))
                        + 8.0f;
        layoutResult.maxWidth =
                Math.max(
                        80.0f,
                        Math.min(
                                layoutResult.maxWidth,
                                (playResX - (frameMargin * 2.0f))
                                        / letterSpacingFactor(captionStyle)));
        // Wide frames (aspect above 1.2) shrink the requested size by 20%, and Devanagari text
        // enlarges it by 30%.
        float size = captionStyle.fontSize * captionStyle.sizeScale * (captionLayout.aspectRatio > 1.2f ? 0.8f : 1.0f);
        if (FontRegistry.hasDevanagari(sb)) {
            size *= 1.3f;
        }
        int lines = Math.max(1, captionStyle.maxLines);
        // Each line is given 1.18 × font size of height. If several lines would force the text
        // below 62% of the wanted size, the block falls back to one line. Example: height 200, 3
        // lines, size 100 gives 56.5, which is under 62, so a single line of up to 169.5 is used
        // and the font stays 100.
        float fitted = layoutResult.maxHeight / (lines * 1.18f);
        if (lines > 1 && fitted < 0.62f * size) {
            fitted = layoutResult.maxHeight / 1.18f;
            lines = 1;
        }
        // The font size never drops below 22, even when the height limit asks for less.
        layoutResult.fontSize = Math.max(Math.min(size, fitted), 22.0f);
        layoutResult.maxLines = lines;
        Math.max(
                4, (int) Math.floor(layoutResult.maxWidth / (layoutResult.fontSize * layoutResult.font.charWidth)));
        return layoutResult;
    }

    /**
     * The glow copy gets a border of glow × 1.4 + outline, blurred by the glow amount, with a
     * fully transparent fill and no shadow. Example: glow 5 and outline 3 give \bord10\blur5.
     */
    public static String outlineTags(CaptionStyle captionStyle) {
        return "\\bord"
                + Math.round((captionStyle.glow * 1.4f) + captionStyle.outlineWidth)
                + "\\blur"
                + Math.round(captionStyle.glow)
                + "\\1a&HFF&\\shad0";
    }

    public static String blockText(CaptionLine captionLine) {
        // Rows are joined with the hard break \N and words with single spaces; every word is
        // escaped so it cannot open override blocks.
        ArrayList cues = captionLine.rows;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cues.size(); i++) {
            if (i > 0) {
                sb.append("\\N");
            }
            ArrayList segments = ((CueLine) cues.get(i)).words;
            for (int wordIdx = 0; wordIdx < segments.size(); wordIdx++) {
                if (wordIdx > 0) {
                    sb.append(' ');
                }
                sb.append(
                        escapeText(((CaptionSegment) segments.get(wordIdx)).text));
            }
        }
        return sb.toString();
    }

    public static boolean isCombiningMark(char c) {
        // Covers Devanagari signs, vowel signs and the virama, the Latin combining diacritics, and
        // both zero-width joiner characters. Text starting with any of these is glued to the
        // previous word in cleanCues.
        return (c >= '\u0900' && c <= '\u0903')
                || (c >= '\u093a' && c <= '\u094f')
                || (c >= '\u0951' && c <= '\u0957')
                || (c >= '\u0962' && c <= '\u0963')
                || (c >= '\u0300' && c <= '\u036f')
                || c == '\u200c'
                || c == '\u200d';
    }

    public static boolean isPunctuationOnly(String text) {
        // Returns true for an empty string. Any letter or digit, or any Devanagari character other
        // than the two dandas, makes it false.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                return false;
            }
            if (ch >= '\u0900' && ch <= '\u097f' && ch != '\u0964' && ch != '\u0965') {
                return false;
            }
        }
        return true;
    }

    /**
     * ASS drawing commands for a rectangle with rounded corners, starting at the origin.
     */
    public static String roundedRectPath(float width, float height, float cornerRadius) {
        // The radius is clamped to between 0 and half the shorter side. Control handles sit 0.4477
        // × radius from each corner for the cubic "b" segments. The path runs along the top,
        // right, bottom and left edges and ends back at its start point.
        float radius = Math.max(0.0f, Math.min(cornerRadius, Math.min(width, height) / 2.0f));
        float handle = radius * 0.4477f;
        float right = width - radius;
        float rightHandle = width - handle;
        float bottom = height - radius;
        float bottomHandle = height - handle;
        return "m " + formatRounded(radius) + " " + formatRounded(0.0f)
                + " l " + formatRounded(right) + " " + formatRounded(0.0f)
                + " b " + formatRounded(rightHandle) + " " + formatRounded(0.0f)
                + " " + formatRounded(width) + " " + formatRounded(handle)
                + " " + formatRounded(width) + " " + formatRounded(radius)
                + " l " + formatRounded(width) + " " + formatRounded(bottom)
                + " b " + formatRounded(width) + " " + formatRounded(bottomHandle)
                + " " + formatRounded(rightHandle) + " " + formatRounded(height)
                + " " + formatRounded(right) + " " + formatRounded(height)
                + " l " + formatRounded(radius) + " " + formatRounded(height)
                + " b " + formatRounded(handle) + " " + formatRounded(height)
                + " " + formatRounded(0.0f) + " " + formatRounded(bottomHandle)
                + " " + formatRounded(0.0f) + " " + formatRounded(bottom)
                + " l " + formatRounded(0.0f) + " " + formatRounded(radius)
                + " b " + formatRounded(0.0f) + " " + formatRounded(handle)
                + " " + formatRounded(handle) + " " + formatRounded(0.0f)
                + " " + formatRounded(radius) + " " + formatRounded(0.0f);
    }

    public static float measureWidth(FontInfo fontInfo, String text, float size) {
        try {
            // A positive, non-NaN width from the configured measurer is used; zero, NaN or any
            // thrown error falls back to the built-in measurer.
            float width = measurer.measureText(fontInfo, text, size);
            if (width > 0.0f && !Float.isNaN(width)) {
                return width;
            }
        } catch (Throwable ignored) {
            // the built-in measurer is used instead
        }
        return fallbackMeasurer.measureText(fontInfo, text, size);
    }


    /**
     * Three passes. The first packs words into blocks of rows. The second shrinks a block's font
     * when its widest row overflows. The third sets each block's start and end from its words and
     * from the next block. The first word of the list always opens a block.
     */
    public static ArrayList groupLines(ArrayList words, CaptionStyle captionStyle, LayoutResult layoutResult) {
        ArrayList lines = new ArrayList();
        float fontSize = layoutResult.fontSize;
        float spaceW = spaceWidth(layoutResult.font, fontSize);
        float scale = scaleFactor(captionStyle, captionStyle.wordsPerChunk <= 1);
        CaptionLine curLine = null;
        CueLine curCue = null;
        double lastEnd = 0.0d;
        float width = 0.0f;
        for (int i = 0; i < words.size(); i++) {
            CaptionSegment seg = (CaptionSegment) words.get(i);
            CaptionSegment prev = i > 0
                    ? (CaptionSegment) words.get(i - 1)
                    : null;
            float w =
                    measureWidth(layoutResult.font, seg.text, fontSize) * scale;
            // Consecutive words sharing a non-negative group stay together: pauses, sentence ends,
            // the 4.5 s span limit, chunk size and clause commas do not split them.
            boolean sameSpeaker =
                    seg.group >= 0
                            && prev != null
                            && prev.group == seg.group;
            boolean lineBreak;
            // A new block starts on a group change involving a grouped word, a pause over 0.75 s,
            // a previous sentence end, or when this word ends more than 4.5 s after the block's
            // first start. Example: a block starting at 10.0 and a word ending at 14.6 gives 4.6,
            // which opens a new block.
            if (curLine == null) {
                lineBreak = true;
            } else if (prev != null
                            && seg.group != prev.group
                            && (seg.group >= 0 || prev.group >= 0)
                    || (!sameSpeaker && prev != null && seg.start - prev.end > 0.75d)
                    || (!sameSpeaker && prev != null && (prev.sentenceEnd || endsSentence(prev.text)))
                    || (!sameSpeaker && seg.end - lastEnd > 4.5d)) {
                lineBreak = true;
            } else {
                lineBreak = false;
            }
            if (!lineBreak) {
                // A row is full when it reaches wordsPerChunk, when the next word would exceed
                // maxWidth, or after a clause mark once it has two words. Grouped blocks allow at
                // least 3 rows. Past the row limit, the new row becomes a new block instead.
                boolean rowFull = !sameSpeaker && curCue.words.size() >= captionStyle.wordsPerChunk;
                if (rowFull || width + spaceW + w
                        > layoutResult.maxWidth ||
                        (!sameSpeaker &&
                                prev != null &&
                                (prev.text.endsWith(",")
                                        || prev.text.endsWith(";")
                                        || prev.text.endsWith(":")
                                        || prev.text.endsWith("-")) &&
                                curCue.words.size() >= 2)) {
                    int maxRows = sameSpeaker ? Math.max(3, layoutResult.maxLines) : layoutResult.maxLines;
                    if (curLine.rows.size() >= maxRows) {
                        lineBreak = true;
                    } else {
                        CueLine newCue = new CueLine();
                        curLine.rows.add(newCue);
                        curCue = newCue;
                        width = 0.0f;
                    }
                }
            }
            if (lineBreak) {
                curLine = new CaptionLine();
                curLine.fontSize = fontSize;
                lines.add(curLine);
                CueLine newCue = new CueLine();
                curLine.rows.add(newCue);
                curCue = newCue;
                lastEnd = seg.start;
                width = 0.0f;
            }
            curCue.words.add(seg);
            // The space width is added before every word except the first in its row, matching how
            // rows are measured later.
            width += (curCue.words.size() == 1 ? 0.0f : spaceW) + w;
        }
        // Rows are remeasured with their own scale, and a sole word in its row is unscaled. If the
        // widest row overflows, the block font is scaled down proportionally to at least 16.
        // Example: maxWidth 600, size 60 and widest 750 give 48.
        for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
            CaptionLine line = (CaptionLine) lines.get(lineIdx);
            ArrayList rows = line.rows;
            float maxCueWidth = 0.0f;
            for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                CueLine cue = (CueLine) rows.get(rowIdx);
                FontInfo fontInfo = layoutResult.font;
                float sw = spaceWidth(fontInfo, fontSize);
                float rowScale = scaleFactor(captionStyle, cue.words.size() <= 1);
                float cueWidth = 0.0f;
                for (int wordIdx = 0; wordIdx < cue.words.size(); wordIdx++) {
                    float sep = wordIdx == 0 ? 0.0f : sw;
                    float wordWidth =
                            measureWidth(
                                            fontInfo,
                                            ((CaptionSegment) cue.words.get(wordIdx)).text,
                                            fontSize)
                                    * ((wordIdx == 0 && cue.words.size() == 1)
                                            ? 1.0f
                                            : rowScale);
                    cueWidth = cueWidth + sep + wordWidth;
                }
                maxCueWidth = Math.max(cueWidth, maxCueWidth);
            }
            if (maxCueWidth > layoutResult.maxWidth) {
                line.fontSize =
                        Math.max(
                                16.0f,
                                (layoutResult.maxWidth * fontSize) / maxCueWidth);
            }
        }
        // Each block ends up to 0.35 s after its last word but never after the next block starts.
        // A next start within 0.4 s of the last word, or a leftover gap under 0.25 s, is closed.
        // Examples with the last word ending at 5.0: next at 5.3 gives 5.3, next at 5.55 gives
        // 5.55, next at 6.0 gives 5.35. The last block gets its last word's end + 0.35.
        for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
            CaptionLine line = (CaptionLine) lines.get(lineIdx);
            ArrayList lineWords = line.words();
            line.start = ((CaptionSegment) lineWords.get(0)).start;
            double lineEnd = ((CaptionSegment)
                            AspectUtils.fromEnd(lineWords, 1))
                    .end;
            double nextStart = lineIdx + 1 < lines.size()
                    ? ((CaptionSegment) (
                                    (CaptionLine) lines.get(lineIdx + 1)).words().get(0))
                            .start
                    : Double.MAX_VALUE;
            double newEnd = nextStart - lineEnd < 0.4d ? nextStart : Math.min(lineEnd + 0.35d, nextStart);
            if (lineIdx + 1 < lines.size() && nextStart - newEnd < 0.25d) {
                newEnd = nextStart;
            }
            // A 0.2 s minimum is applied first, then the cap at the next block's start, so
            // overlapping blocks can end up shorter than 0.2 s.
            line.end = Math.max(newEnd, line.start + 0.2d);
            if (lineIdx + 1 < lines.size()) {
                line.end = Math.min(line.end, nextStart);
            }
        }
        return lines;
    }

    /**
     * The fields follow the Events Format line written by buildAss: an empty Name, zero margins
     * and an empty Effect, then the text.
     */
    public static String dialogueLine(int layer, double start, double end,
                                      String style, String text) {
        return TextJoin.wrapInt(layer, "Dialogue: ", ",")
                .append(formatTime(start)).append(",")
                .append(formatTime(end)).append(",")
                .append(style).append(",,0,0,0,,").append(text).append("\n").toString();
    }

    public static String escapeText(String str) {
        // A backslash becomes a full-width reverse solidus and braces become parentheses, so
        // caption text cannot be read as ASS tags; line breaks become spaces.
        return str.replace("\\", "\uff3c").replace("{", "(").replace("}", ")")
                .replace("\n", " ").replace("\r", " ");
    }

    public static String toAssColor(int argb) {
        // ASS colours are &HAABBGGRR with inverted alpha, where 00 is opaque. Example: opaque red
        // 0xFFFF0000 gives &H000000FF.
        return String.format(
                Locale.US,
                "&H%02X%02X%02X%02X",
                255 - ((argb >>> 24) & 255),
                255 & argb,
                (argb >> 8) & 255,
                (argb >> 16) & 255);
    }

    public static String buildAss(List list, CaptionStyle captionStyle, CaptionLayout captionLayout, double duration) {
        // When a duration is given, words starting within its last 80 ms are dropped and the other
        // words' ends are clamped to it.
        ArrayList cues = cleanCues(list, captionStyle);
        boolean clipToDuration = duration > 0.0d;
        if (clipToDuration) {
            ArrayList clipped = new ArrayList();
            Iterator it = cues.iterator();
            while (it.hasNext()) {
                CaptionSegment captionSegment = (CaptionSegment) it.next();
                double segmentStart = captionSegment.start;
                if (segmentStart < duration - 0.08d) {
                    clipped.add(
                            captionSegment.withTimes(
                                    segmentStart,
                                    Math.min(captionSegment.end, duration)));
                }
            }
            cues = clipped;
        }
        // The layout is computed even for an empty list; no words means no blocks, so only headers
        // and perhaps the progress bar are written.
        LayoutResult layoutResult = computeLayout(cues, captionStyle, captionLayout);
        ArrayList blocks =
                cues.isEmpty()
                        ? new ArrayList()
                        : groupLines(cues, captionStyle, layoutResult);
        if (clipToDuration) {
            Iterator it2 = blocks.iterator();
            while (it2.hasNext()) {
                CaptionLine captionLine = (CaptionLine) it2.next();
                captionLine.end = Math.min(captionLine.end, duration);
            }
        }
        // The cleaned list passed here holds the same objects groupLines placed into blocks, which
        // the identity set depends on.
        Set emphasized = captionStyle.emphasizeKeywords
                ? findEmphasized(cues)
                : Collections.EMPTY_SET;
        // The mask drops alpha so that only the RGB value is compared.
        int rgb = captionStyle.highlightColor & 16777215;
        // green highlights get a yellow emphasis colour, everything else green
        String emphasizedColorTag = "\\c".concat(
                toAssRgb((rgb == 4063066 || rgb == 2278750 || rgb == 65280)
                                ? -6912
                                : -12714150));
        int playResX = captionLayout.playResX();
        float aspect = captionLayout.aspectRatio;
        // This must match the height computeLayout used for fitting, or the positions and the font
        // would disagree.
        int playResY = aspect >= 1.0f ? 720 : Math.round((720.0f / aspect) / 2.0f) * 2;
        StringBuilder sb = new StringBuilder(16384);
        sb.append(
                "[Script Info]\nScriptType: v4.00+\nPlayResX: ");
        sb.append(playResX);
        sb.append("\nPlayResY: ");
        sb.append(playResY);
        // WrapStyle 2 turns off automatic wrapping, so rows break only at the explicit \N and
        // separately positioned lines.
        sb.append(
                "\nWrapStyle: 2\nScaledBorderAndShadow: yes\nYCbCr Matrix: TV.709\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n");
        String fontFamily = layoutResult.font.family;
        int fontSizePx = Math.round(layoutResult.fontSize);
        boolean isKaraoke = captionStyle.mode == 4;
        // In karaoke mode the colours swap, because ASS \kf sweeps from the secondary to the
        // primary colour; the sung part then shows the highlight colour.
        String primaryColor = toAssColor(isKaraoke ? captionStyle.highlightColor : captionStyle.textColor);
        String secondaryColor = toAssColor(isKaraoke ? captionStyle.textColor : captionStyle.highlightColor);
        // The border follows the font shrink, plus 0.5, but stays within [1.5, outline]. With no
        // outline the floor is 0. Example: outline 6, requested size 80, fitted size 40 gives 3.5.
        float scaledOutline =
                (captionStyle.outlineWidth * layoutResult.fontSize)
                        / Math.max(
                                1.0f,
                                captionStyle.fontSize * captionStyle.sizeScale);
        float minOutline =
                captionStyle.outlineWidth > 0.0f ? 1.5f : 0.0f;
        float borderSize =
                Math.max(
                        minOutline,
                        Math.min(
                                captionStyle.outlineWidth,
                                scaledOutline + 0.5f));
        float shadowDepth = captionStyle.shadowRadius;

        // With a background box, BorderStyle 3 draws an opaque box in the box colour, padded by at
        // least 4, and without a shadow.
        if (captionStyle.backgroundBox) {
            sb.append(
                    styleLine("Main",
                            fontFamily,
                            fontSizePx,
                            primaryColor,
                            secondaryColor,
                            toAssColor(captionStyle.boxColor),
                            toAssColor(captionStyle.boxColor),
                            3,
                            Math.max(4.0f, captionStyle.outlineWidth),
                            0.0f));
        } else {
            sb.append(
                    styleLine("Main",
                            fontFamily,
                            fontSizePx,
                            primaryColor,
                            secondaryColor,
                            toAssColor(captionStyle.outlineColor),
                            toAssColor(captionStyle.shadowColor),
                            1,
                            borderSize,
                            shadowDepth));
        }
        // LBWord is used for per-word modes with a box. It has no border or shadow, because its
        // rounded box is drawn separately on layer 0.
        if (captionStyle.backgroundBox && captionStyle.mode != 1 && captionStyle.mode != 4) {
            sb.append(
                    styleLine("LBWord",
                            fontFamily,
                            fontSizePx,
                            primaryColor,
                            secondaryColor,
                            toAssColor(captionStyle.boxColor),
                            toAssColor(Color.TRANSPARENT),
                            1, 0.0f, 0.0f));
        }
        sb.append(
                styleLine("Box",
                        fontFamily,
                        fontSizePx,
                        toAssColor(captionStyle.textColor),
                        secondaryColor,
                        toAssColor(captionStyle.highlightColor),
                        toAssColor(Color.TRANSPARENT),
                        3,
                        Math.max(5.0f, fontSizePx * 0.12f),
                        0.0f));
        // A fixed 20-pixel style used only for the progress bar drawings.
        sb.append(
                styleLine("Bar", fontFamily, 20,
                        toAssColor(Color.WHITE), secondaryColor,
                        toAssColor(Color.BLACK),
                        toAssColor(Color.TRANSPARENT), 1, 0.0f, 0.0f));
        sb.append(
                "\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n");
        float resX = playResX;
        int centerX = Math.round(captionLayout.centerX * resX);
        float resY = playResY;
        int centerY = Math.round(captionLayout.centerY * resY);
        boolean needsLbWord =
                captionStyle.backgroundBox
                        && captionStyle.mode != 1
                        && captionStyle.mode != 4;
        String mainStyle = needsLbWord ? "LBWord" : "Main";

        // These paddings keep whole blocks inside the frame; the vertical one also covers the
        // shadow depth below the text.
        float glowSpread = captionStyle.glow > 0.0f ? captionStyle.glow * 2.4f : 0.0f;
        float boxOutline = captionStyle.backgroundBox ? Math.max(4.0f, captionStyle.outlineWidth) : 0.0f;
        float glowOutline = captionStyle.glow > 0.0f ? captionStyle.outlineWidth : 0.0f;
        float padHoriz = Math.max(borderSize, Math.max(boxOutline, glowOutline + glowSpread)) + 8.0f;
        float padVert = Math.max(captionStyle.shadowRadius + borderSize, Math.max(boxOutline, glowOutline + glowSpread)) + 6.0f;

        int blockCount = blocks.size();
        double prevBlockEnd = -1.0d;
        int wordsBefore = 0;

        for (int blockIdx = 0; blockIdx < blockCount; blockIdx++) {
            CaptionLine block = (CaptionLine) blocks.get(blockIdx);
            // A block fades in when it is the first, or when it starts over 0.2 s after the
            // previous block ends. prevBlockEnd is updated before the skip test, so a skipped
            // block still counts as the previous one.
            boolean fadeIn = prevBlockEnd < 0.0d
                    || block.start - prevBlockEnd > 0.2d;
            prevBlockEnd = block.end;
            ArrayList cuesInBlock = block.rows;
            // Blocks shorter than 40 ms are not written at all.
            if (block.end - block.start < 0.04d) {
                continue;
            }
            ArrayList segments = block.words();
            int totalSegs = segments.size();
            // \fs is added only when groupLines shrank this block below the style's size after
            // rounding.
            String fsTag = Math.round(block.fontSize) != fontSizePx
                    ? "\\fs" + Math.round(block.fontSize)
                    : "";
            // The whole block is treated as cue-timed when its first word belongs to a group.
            boolean cueTimed =
                    ((CaptionSegment) segments.get(0)).group >= 0;
            boolean perWord =
                    !cueTimed
                            && captionStyle.mode != 1
                            && !isKaraoke;
            int numCues = cuesInBlock.size();
            float lineStep;
            // Row pitch in per-word modes. Example: a box with outline 4 at size 50 gives
            // round(2.4) × 2 + 50 = 54 plus a gap of max(2, 3) = 3, which is 57.
            if (perWord) {
                if (needsLbWord) {
                    float boxedHeight = Math.round(Math.max(4.0f, captionStyle.outlineWidth) * 0.6f) * 2.0f + block.fontSize;
                    lineStep = Math.max(2.0f, Math.round(block.fontSize * 0.06f)) + boxedHeight;
                } else {
                    lineStep = block.fontSize * 1.16f;
                }
            } else {
                lineStep = block.fontSize;
            }
            // Half of the block height: half a line (0.56 in mode 5 for the pill), stretched by
            // the letter spacing in per-word modes, plus half of the extra rows and the padding.
            // The centre is then clamped so the block stays inside the frame; a block taller than
            // the frame is centred.
            float halfHeight = (captionStyle.mode == 5 ? 0.56f : 0.5f) * block.fontSize
                    * (perWord ? letterSpacingFactor(captionStyle) : 1.0f)
                    + (numCues - 1) * lineStep / 2.0f + padVert;
            int anchorY = Math.round(Math.max(halfHeight, Math.min(resY - halfHeight, centerY)));
            if (halfHeight * 2.0f > resY) {
                anchorY = playResY / 2;
            }
            int anchorX;
            // Non-per-word blocks clamp their centre by the widest unscaled row. Per-word blocks
            // keep centerX here and clamp each row separately further down.
            if (!perWord) {
                int rowCount = cuesInBlock.size();
                float maxLineW = 0.0f;
                for (int cIdx = 0; cIdx < rowCount; cIdx++) {
                    CueLine cue = (CueLine) cuesInBlock.get(cIdx);
                    FontInfo cueFont = layoutResult.font;
                    float cueFontSize = block.fontSize;
                    float spW = spaceWidth(cueFont, cueFontSize);
                    float cueW = 0.0f;
                    for (int sIdx = 0; sIdx < cue.words.size(); sIdx++) {
                        float gap = sIdx == 0 ? 0.0f : spW;
                        cueW += measureWidth(cueFont, ((CaptionSegment) cue.words.get(sIdx)).text, cueFontSize) + gap;
                    }
                    maxLineW = Math.max(maxLineW, cueW);
                }
                float halfWidth = maxLineW / 2.0f + padHoriz;
                anchorX = halfWidth * 2.0f <= resX
                        ? Math.round(Math.max(halfWidth, Math.min(resX - halfWidth, centerX)))
                        : centerX;
            } else {
                anchorX = centerX;
            }
            // Cue-timed blocks become one event with no wrapping and the fill colour forced to the
            // text colour. The optional glow copy on layer 0 has no fade.
            if (cueTimed) {
                String posTag = TextJoin.joinWithInts("\\an5\\pos(", anchorX, ",", anchorY, ")\\q2").append(fsTag)
                        .append("\\1c").append(toAssRgb(captionStyle.textColor)).toString();
                StringBuilder blkSb = new StringBuilder("{").append(posTag);
                String opening = AspectUtils.appendAndBuild(captionStyle.fadeIn && fadeIn ? "\\fad(80,0)" : "", "}", blkSb);
                if (captionStyle.glow > 0.0f) {
                    sb.append(dialogueLine(0, block.start, block.end, "Main",
                            "{" + posTag + outlineTags(captionStyle) + "}" + blockText(block)));
                }
                sb.append(dialogueLine(1, block.start, block.end, "Main",
                        TextUtil.builderOf(opening).append(blockText(block)).toString()));
                wordsBefore += totalSegs;
                continue;
            }
            // Modes other than 1 and 4 place every word separately with its own \pos, so each word
            // can be recoloured or animated at its own time.
            if (captionStyle.mode != 1 && !isKaraoke) {
                float cueFontSize = block.fontSize;
                float spW = spaceWidth(layoutResult.font, cueFontSize);
                float cueHeight;
                if (needsLbWord) {
                    float boxedHeight = Math.round(Math.max(4.0f, captionStyle.outlineWidth) * 0.6f) * 2.0f + cueFontSize;
                    cueHeight = Math.max(2.0f, Math.round(0.06f * cueFontSize)) + boxedHeight;
                } else {
                    cueHeight = cueFontSize * 1.16f;
                }
                boolean isSingleWord = totalSegs == 1;
                float kScale = scaleFactor(captionStyle, isSingleWord);
                int cuesInBlockSize = cuesInBlock.size();
                int wordIdx = 0;

                for (int cueIdx = 0; cueIdx < cuesInBlockSize; cueIdx++) {
                    CueLine cue = (CueLine) cuesInBlock.get(cueIdx);
                    // Rows are centred around anchorY. Example: 2 rows of pitch 57 around 600 sit
                    // at 571.5 and 628.5.
                    float cueY = cueIdx * cueHeight + (anchorY - (cuesInBlockSize - 1) * cueHeight / 2.0f);
                    ArrayList segsInCue = cue.words;
                    int sCount = segsInCue.size();
                    float[] sWidths = new float[sCount];
                    float totalCueW = 0.0f;
                    for (int sIdx = 0; sIdx < sCount; sIdx++) {
                        sWidths[sIdx] = measureWidth(layoutResult.font, ((CaptionSegment) segsInCue.get(sIdx)).text, cueFontSize);
                        // isSingleWord refers to the whole block, so one-word blocks are measured
                        // unscaled even in mode 6.
                        totalCueW = sWidths[sIdx] * (isSingleWord ? 1.0f : kScale) + (sIdx == 0 ? 0.0f : spW) + totalCueW;
                    }

                    // Half of the extra spacing of the widest word is kept free at both edges, so
                    // scaled-up words still stay inside the frame.
                    float extraLs = letterSpacingFactor(captionStyle) - 1.0f;
                    float xCursor = centerX - totalCueW / 2.0f;
                    float maxWidthSeg = 0.0f;
                    for (int sIdx = 0; sIdx < sCount; sIdx++) {
                        maxWidthSeg = Math.max(maxWidthSeg, sWidths[sIdx]);
                    }
                    float halfExtra = extraLs * maxWidthSeg / 2.0f;
                    float minXStart = padHoriz + halfExtra;
                    float maxXEnd = resX - padHoriz - halfExtra;
                    // The left clamp is applied after the right one, so a row wider than the free
                    // space stays pinned to the left padding.
                    if (xCursor < minXStart) {
                        xCursor = minXStart;
                    }
                    if (xCursor + totalCueW > maxXEnd) {
                        xCursor = Math.max(minXStart, maxXEnd - totalCueW);
                    }

                    if (needsLbWord) {
                        // rounded background box behind the whole row
                        float boxPadH = Math.max(4.0f, captionStyle.outlineWidth);
                        float boxHeight = Math.round(Math.max(4.0f, captionStyle.outlineWidth) * 0.6f) * 2.0f + cueFontSize;
                        int boxLeft = Math.round(xCursor - boxPadH);
                        int boxTop = Math.round(cueY - boxHeight / 2.0f);
                        int boxWidth = Math.round(xCursor + totalCueW + boxPadH) - boxLeft;
                        int boxHeightPx = Math.round(boxHeight);
                        int boxAlpha = 255 - (captionStyle.boxColor >>> 24 & 0xff);
                        double boxStart = block.start;
                        double boxEnd = block.end;
                        StringBuilder boxSb = TextJoin.joinWithInts("{\\an7\\pos(", boxLeft, ",", boxTop, ")")
                                .append(captionStyle.fadeIn && fadeIn ? "\\fad(60,0)" : "").append("\\bord0\\shad0\\1c")
                                .append(toAssRgb(captionStyle.boxColor))
                                .append(String.format(Locale.US, "\\1a&H%02X&", boxAlpha))
                                .append("\\p1}");
                        float boxH = boxHeightPx;
                        sb.append(dialogueLine(0, boxStart, boxEnd, "LBWord",
                                boxSb.append(roundedRectPath(boxWidth, boxH, boxH * 0.28f)).append("{\\p0}").toString()));
                    }

                    // Each word's centre is taken before the cursor moves past its scaled width
                    // and one space.
                    for (int sIdx = 0; sIdx < sCount; sIdx++) {
                        float sEff = sWidths[sIdx] * (isSingleWord ? 1.0f : kScale);
                        float sCenterX = sEff / 2.0f + xCursor;
                        xCursor = sEff + spW + xCursor;
                        CaptionSegment seg = (CaptionSegment) segsInCue.get(sIdx);

                        double wordStart;
                        // The first word is highlighted from the block start, so there is no
                        // unhighlighted instant at block entry; later words start at their own
                        // times.
                        if (wordIdx == 0) {
                            wordStart = block.start;
                        } else {
                            wordStart = ((CaptionSegment) segments.get(wordIdx)).start;
                        }
                        int nextIdx = wordIdx + 1;
                        double nextWordStart = nextIdx < totalSegs
                                ? ((CaptionSegment) segments.get(nextIdx)).start
                                : block.end;
                        double segEnd = seg.end;
                        String segText = seg.text;
                        // After a long pause the highlight ends 0.12 s after max(end, start +
                        // 0.1). Example: end 2.0 with the next word at 3.0 gives 2.12.
                        if (nextWordStart - segEnd > 0.3d) {
                            nextWordStart = Math.min(nextWordStart,
                                    Math.max(segEnd, ((CaptionSegment) segments.get(wordIdx)).start + 0.1d) + 0.12d);
                        }

                        // Both display times are clamped into the block, and the end never falls
                        // before the start.
                        double cDisplayStart = Math.max(block.start, Math.min(wordStart, block.end));
                        double cDisplayEnd = Math.max(cDisplayStart, Math.min(nextWordStart, block.end));

                        // The running count across blocks keeps the palette cycling continuously
                        // instead of restarting at each block.
                        int wordColor = captionStyle.multiColor
                                ? KARAOKE_COLORS[(wordsBefore + wordIdx) % 4]
                                : captionStyle.highlightColor;
                        String posTag = "\\an5\\pos(" + Math.round(sCenterX) + "," + Math.round(cueY) + ")" + fsTag;
                        String fadeTag = captionStyle.fadeIn && fadeIn ? "\\fad(60,0)" : "";
                        String escapedSeg = escapeText(segText);
                        boolean isPopMode = captionStyle.mode == 6;
                        String emphTag = emphasized.contains(seg) ? emphasizedColorTag : "";

                        // Each word is written in up to three pieces: plain before its highlight
                        // (omitted in mode 6, so words appear only when spoken), plain after, and
                        // highlighted between. A piece under 20 ms is omitted.
                        if (!isPopMode) {
                            double lineStart = block.start;
                            if (cDisplayStart - lineStart >= 0.02d) {
                                appendDialogue(sb, captionStyle, lineStart, cDisplayStart, mainStyle,
                                        TextJoin.joinToBuilder("{", posTag, fadeTag, emphTag, "}").append(escapedSeg).toString());
                            }
                        }
                        double lineEnd = block.end;
                        if (lineEnd - cDisplayEnd >= 0.02d) {
                            appendDialogue(sb, captionStyle, cDisplayEnd, lineEnd, mainStyle,
                                    Texts.join("{", posTag, emphTag, "}", escapedSeg));
                        }

                        if (cDisplayEnd - cDisplayStart >= 0.02d) {
                            // Mode 5 draws the plain word on layer 1 (with the glow copy on layer
                            // 0), a coloured pill on layer 2 and the word again on layer 3 in the
                            // text colour without border.
                            if (captionStyle.mode == 5) {
                                appendDialogue(sb, captionStyle, cDisplayStart, cDisplayEnd, "Main",
                                        new StringBuilder("{").append(posTag)
                                                .append(cDisplayStart == block.start ? fadeTag : "").append("}")
                                                .append(escapedSeg).toString());
                                // coloured pill drawn behind the active word
                                float measured = sWidths[sIdx];
                                FontInfo pillFont = layoutResult.font;
                                HashMap<String, float[]> metricsTable = fontMetrics;
                                float[] metrics;
                                if (pillFont != null) {
                                    metrics = metricsTable.get(pillFont.family);
                                } else {
                                    metrics = null;
                                }
                                if (metrics == null) {
                                    metrics = metricsTable.get("KL Poppins");
                                }
                                float inkTop;
                                float inkBottom;
                                // Devanagari uses ink bounds 3 and 4 with 0.08 padding; Latin uses
                                // bound 0 and the larger of 1 and 2. Example for "KL Poppins"
                                // Latin at size 50: top -0.392 and bottom 0.328 give a height of
                                // 36, a vertical offset of -1.6 and a width of the measured width
                                // + 9.
                                if (segText != null && FontRegistry.hasDevanagari(segText)) {
                                    inkTop = metrics[3] - 0.08f;
                                    inkBottom = metrics[4] + 0.08f;
                                } else {
                                    inkTop = metrics[0] - 0.13f;
                                    inkBottom = Math.max(metrics[1] + 0.13f, metrics[2] + 0.04f);
                                }
                                float pillHeight = (inkBottom - inkTop) * cueFontSize;
                                float pillWidth = 0.18f * cueFontSize + measured;
                                float pillOffset = (inkTop + inkBottom) / 2.0f * cueFontSize;
                                float[] pill = {pillWidth, pillHeight, pillOffset};
                                int pillX = Math.round(sCenterX);
                                int pillY = Math.round(cueY + pill[2]);
                                String pillColor = toAssRgb(wordColor);
                                float pillW = pill[0];
                                float pillH = pill[1];
                                sb.append(dialogueLine(2, cDisplayStart, cDisplayEnd, "Main",
                                        "{\\an5\\pos(" + pillX + "," + pillY + ")\\bord0\\shad0\\blur0.6\\1c" + pillColor
                                                + "\\1a&H00&\\p1}" + roundedRectPath(pillW, pillH, pillH * 0.28f) + "{\\p0}"));
                                sb.append(dialogueLine(3, cDisplayStart, cDisplayEnd, "Main",
                                        "{" + posTag + "\\bord0\\shad0\\1c" + toAssRgb(captionStyle.textColor) + "}" + escapedSeg));
                            } else {
                                String colorTag = "\\c".concat(toAssRgb(wordColor));
                                // Modes 3 and 6 pop the word. A single word goes from 78% to 106%
                                // in 70 ms and settles at 100% by 130 ms. Otherwise it goes 92%,
                                // then kScale + 4, then kScale; e.g. kScale 1.08 gives 112 and
                                // then 108.
                                if (captionStyle.mode == 3 || isPopMode) {
                                    if (isSingleWord) {
                                        colorTag = Texts.concat(colorTag,
                                                "\\fscx78\\fscy78\\t(0,70,\\fscx106\\fscy106)\\t(70,130,\\fscx100\\fscy100)");
                                    } else {
                                        int scalePercent = Math.round(100.0f * kScale);
                                        StringBuilder popSb = TextJoin.joinToBuilder(colorTag, "\\fscx92\\fscy92\\t(0,70,\\fscx");
                                        int overshoot = scalePercent + 4;
                                        colorTag = popSb.append(overshoot).append("\\fscy").append(overshoot)
                                                .append(")\\t(70,130,\\fscx").append(scalePercent).append("\\fscy")
                                                .append(scalePercent).append(")").toString();
                                    }
                                }
                                appendDialogue(sb, captionStyle, cDisplayStart, cDisplayEnd, mainStyle,
                                        new StringBuilder("{").append(posTag)
                                                .append(cDisplayStart == block.start ? fadeTag : "").append(colorTag)
                                                .append("}").append(escapedSeg).toString());
                            }
                        }
                        wordIdx = nextIdx;
                    }
                }
                wordsBefore += totalSegs;
            } else {
                // Karaoke text uses \k for silences over 40 ms and \kf sweeps in centiseconds up
                // to the next word's start. Example: block start 1.0, a word at 1.2–1.5 and the
                // next at 1.6 give {\k20}{\kf40}. Other modes use the plain block text.
                String textWithKara;
                if (isKaraoke) {
                    StringBuilder textBuilder = new StringBuilder();
                    ArrayList blockWords = block.words();
                    double lastTime = block.start;
                    int segIdx = 0;
                    for (int cuePos = 0; cuePos < cuesInBlock.size(); cuePos++) {
                        if (cuePos > 0) {
                            textBuilder.append("\\N");
                        }
                        ArrayList segs = ((CueLine) cuesInBlock.get(cuePos)).words;
                        for (int aIdx = 0; aIdx < segs.size(); aIdx++) {
                            CaptionSegment ks = (CaptionSegment) segs.get(aIdx);
                            // segIdx is incremented before the lookup, so it points at the
                            // following word, whose start ends this sweep; the last word uses its
                            // end + 0.1, capped at the block end.
                            segIdx++;
                            double segTime = segIdx < blockWords.size()
                                    ? ((CaptionSegment) blockWords.get(segIdx)).start
                                    : Math.min(block.end, ks.end + 0.1d);
                            double spokenEnd = ks.end;
                            double spokenStart = ks.start;
                            // A long pause after a word ends its sweep at max(start + 0.1, end +
                            // 0.12), so the fill does not crawl through the silence.
                            if (segTime - spokenEnd > 0.3d) {
                                segTime = Math.max(spokenStart + 0.1d, spokenEnd + 0.12d);
                            }
                            double gap = spokenStart - lastTime;
                            if (gap > 0.04d) {
                                textBuilder.append("{\\k");
                                textBuilder.append(Math.round(gap * 100.0d));
                                textBuilder.append('}');
                            }
                            long karaDur = Math.max(1L, Math.round((segTime - Math.max(lastTime, spokenStart)) * 100.0d));
                            if (aIdx > 0) {
                                textBuilder.append(' ');
                            }
                            textBuilder.append("{\\kf");
                            textBuilder.append(karaDur);
                            textBuilder.append('}');
                            textBuilder.append(escapeText(ks.text));
                            lastTime = Math.max(lastTime, segTime);
                        }
                    }
                    textWithKara = textBuilder.toString();
                } else {
                    textWithKara = blockText(block);
                }
                String posTag = TextJoin.joinWithInts("\\an5\\pos(", anchorX, ",", anchorY, ")\\q2").append(fsTag).toString();
                StringBuilder blkSb = new StringBuilder("{").append(posTag);
                String opening = AspectUtils.appendAndBuild(captionStyle.fadeIn && fadeIn ? "\\fad(80,0)" : "", "}", blkSb);
                // The glow copy has every override block removed, so karaoke timing tags do not
                // apply to it.
                if (captionStyle.glow > 0.0f) {
                    sb.append(dialogueLine(0, block.start, block.end, "Main",
                            "{" + posTag + outlineTags(captionStyle) + "}" + textWithKara.replaceAll("\\{[^}]*\\}", "")));
                }
                sb.append(dialogueLine(1, block.start, block.end, "Main", Texts.concat(opening, textWithKara)));
                wordsBefore += totalSegs;
            }
        }

        // Without a clip duration, the progress bar runs to the last block's end, or to 0 when
        // there are no blocks.
        if (!clipToDuration) {
            if (blocks.isEmpty()) {
                duration = 0.0d;
            } else {
                duration = ((CaptionLine) blocks.get(blocks.size() - 1)).end;
            }
        }

        // For durations over 0.5 s, a 10-pixel bar at the bottom is drawn: a translucent black
        // track on layer 5 and a highlight bar on layer 6. The highlight's \clip widens from zero
        // to full width over the total time.
        if (!(duration <= 0.5d) && captionStyle.showProgress) {
            int totalDurationMs = (int) Math.round(1000.0d * duration);
            String rectPath = "m 0 0 l " + playResX + " 0 l " + playResX + " 10 l 0 10";
            int barY = playResY - 10;
            sb.append(dialogueLine(5, 0.0d, duration, "Bar",
                    "{\\an7\\pos(0," + barY + ")\\p1\\1c&H000000&\\1a&H99&}" + rectPath + "{\\p0}"));
            sb.append(dialogueLine(6, 0.0d, duration, "Bar",
                    "{\\an7\\pos(0," + barY + ")\\p1\\1c" + toAssRgb(captionStyle.highlightColor) + "\\clip(0,0,0," + playResY
                            + ")\\t(0," + totalDurationMs + ",\\clip(0,0," + playResX + "," + playResY + "))}" + rectPath
                            + "{\\p0}"));
        }
        return sb.toString();
    }

    /**
     * Bold, italic, underline and strikeout are off, scale is 100, spacing and angle are 0,
     * alignment is 5 (centre), margins are 20 and the encoding is 1; outline and shadow are
     * printed with one decimal.
     */
    public static String styleLine(String name, String fontName, int fontSize,
                                   String primary, String secondary, String outline, String back,
                                   int borderStyle, float outlineW, float shadowW) {
        return String.format(
                Locale.US,
                "Style: %s,%s,%d,%s,%s,%s,%s,0,0,0,0,100,100,0,0,%d,%.1f,%.1f,5,20,20,20,1\n",
                name,
                fontName,
                fontSize,
                primary,
                secondary,
                outline,
                back,
                borderStyle,
                outlineW,
                shadowW);
    }

    /**
     * Override tags use &HBBGGRR& without alpha. Example: 0xFF112233 gives &H332211&.
     */
    public static String toAssRgb(int color) {
        int red = color & 255;
        return String.format(Locale.US, "&H%02X%02X%02X&", red, (color >> 8) & 255,
                (color >> 16) & 255);
    }

    /**
     * Times are H:MM:SS.cc in centiseconds, with negatives clamped to 0. Example: 3725.456 s gives
     * 372546 centiseconds, that is 1 h, 2 min, 5 s and 46, so "1:02:05.46".
     */
    public static String formatTime(double seconds) {
        double clamped = seconds < 0.0d ? 0.0d : seconds;
        long totalCentis = Math.round(clamped * 100.0d);
        long hours = totalCentis / 360000;
        long rest = totalCentis - (360000 * hours);
        long minutes = rest / 6000;
        long secondCentis = rest - (6000 * minutes);
        long secs = secondCentis / 100;
        return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, secs, secondCentis - (secs * 100));
    }

    static {
        // The pill lookup depends on the "KL Poppins" key being present, because it is the
        // fallback for any family not listed.
        fontMetrics =
                new HashMap<>();
        fontMetrics.put("KL Montserrat", new float[] {-0.288f, 0.288f, 0.45f, -0.3f, 0.3f});
        fontMetrics.put(
                "KL Poppins",
                new float[] {-0.262f, 0.138f, 0.288f, -0.45f, 0.338f});
        fontMetrics.put(
                "KL Poppins Medium",
                new float[] {-0.25f, 0.138f, 0.288f, -0.438f, 0.325f});
        fontMetrics.put("KL Anton", new float[] {-0.188f, 0.3f, 0.375f, -0.2f, 0.3f});
        fontMetrics.put("KL Bebas", new float[] {-0.312f, 0.212f, 0.225f, -0.32f, 0.22f});
        fontMetrics.put("KL Baloo", new float[] {-0.225f, 0.162f, 0.275f, -0.412f, 0.362f});
        fontMetrics.put(
                "KL Noto Deva",
                new float[] {-0.162f, 0.2f, 0.325f, -0.262f, 0.338f});
        emphasisWords = new HashSet(
                Arrays.asList(
                        "money",
                        "paisa",
                        "paise",
                        "crore",
                        "crores",
                        "lakh",
                        "lakhs",
                        "million",
                        "billion",
                        "dollar",
                        "dollars",
                        "rupees",
                        "rupaye",
                        "secret",
                        "never",
                        "always",
                        "best",
                        "worst",
                        "free",
                        "viral",
                        "truth",
                        "mistake",
                        "mistakes",
                        "success",
                        "fail",
                        "failure",
                        "biggest",
                        "first",
                        "last",
                        "only",
                        "every",
                        "nobody",
                        "everyone",
                        "important",
                        "danger",
                        "shocking",
                        "real",
                        "love",
                        "kabhi",
                        "nahi",
                        "sabse",
                        "zaroor",
                        "sach",
                        "galti",
                        "pehla",
                        "pehli",
                        "sirf",
                        "kamaal",
                        "khatarnak",
                        "\u092a\u0948\u0938\u093e",
                        "\u092a\u0948\u0938\u0947",
                        "\u0915\u0930\u094b\u0921\u093c",
                        "\u0932\u093e\u0916",
                        "\u0915\u092d\u0940",
                        "\u0928\u0939\u0940\u0902",
                        "\u0938\u092c\u0938\u0947",
                        "\u091c\u093c\u0930\u0942\u0930",
                        "\u091c\u0930\u0942\u0930",
                        "\u0938\u091a",
                        "\u0917\u0932\u0924\u0940",
                        "\u0917\u093c\u0932\u0924\u0940",
                        "\u092a\u0939\u0932\u093e",
                        "\u092a\u0939\u0932\u0940",
                        "\u0938\u093f\u0930\u094d\u092b",
                        "\u0938\u093f\u0930\u094d\u092b\u093c",
                        "\u0915\u092e\u093e\u0932",
                        "\u0916\u0924\u0930\u0928\u093e\u0915"));
        // The built-in measurer is created before being published as the default, so measureWidth
        // always has a non-null fallback.
        fallbackMeasurer = new MediaHelper(0);
        measurer = fallbackMeasurer;
        KARAOKE_COLORS =
                new int[] {-12714150, -6912, -50340, -13058568};
    }
}
