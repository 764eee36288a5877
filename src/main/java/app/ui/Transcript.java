/*
 * Holds timed speech as TranscriptLine segments, CaptionSegment word timings, skipped spans, a
 * language and a truncated flag. A Transcript comes from one of three places: parseSegments
 * leniently reads a possibly cut-off stream of segment objects, fromJson reads a result with
 * segments and words, and mergeTranscripts joins chunk transcripts that each carry their own time
 * offset. getWordsBetween turns the words into clip-relative timings, replaceRange splices a
 * re-transcribed span into an existing transcript, and toJson writes the keys that fromJson reads.
 * fromJson fills skipRanges before the top-level words are added, so that addWords can drop words
 * inside those spans.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Transcript {
    public final ArrayList<TranscriptLine> segments = new ArrayList<>();
    /**
     * Each entry is {start, end} in seconds of a segment that fromJson dropped as hallucinated;
     * replaceRange removes the entries that lie inside the span it replaces.
     */
    public final ArrayList<double[]> skipRanges = new ArrayList<>();
    public final ArrayList<CaptionSegment> words = new ArrayList<>();
    public String language = "";
    public boolean valid;
    /**
     * Set by parseSegments when an object is never closed, or when any object was skipped while at
     * least one segment was kept.
     */
    public boolean truncated;

    /**
     * The three patterns accept the short or the long key and a number that may be quoted; group 1
     * of textPattern holds the raw string contents with their escapes still in place.
     */
    public static final java.util.regex.Pattern startPattern =
            java.util.regex.Pattern.compile("\"(?:s|start)\"\\s*:\\s*\"?(-?[0-9]+(?:\\.[0-9]+)?)");
    public static final java.util.regex.Pattern endPattern =
            java.util.regex.Pattern.compile("\"(?:e|end)\"\\s*:\\s*\"?(-?[0-9]+(?:\\.[0-9]+)?)");
    public static final java.util.regex.Pattern textPattern =
            java.util.regex.Pattern.compile("\"(?:t|text)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Tracks quotes and backslash escapes so that a '{' inside a string literal is not counted.
     */
    public static int nextBraceIndex(int from, String body) {
        boolean str = false, esc = false;
        for (int p = from; p < body.length(); p++) {
            char ch = body.charAt(p);
            if (str) {
                if (esc) esc = false;
                else if (ch == '\\') esc = true;
                else if (ch == '"') str = false;
            } else if (ch == '"') str = true;
            else if (ch == '{') return p;
        }
        // No further brace, so a substring taken up to this index keeps the rest of the body.
        return body.length();
    }

    // Leniently reads a stream of {start, end, text} objects that may be cut off or malformed.
    public static Transcript parseSegments(String body, String langCode, double totalDuration) {
        Transcript parsed = new Transcript();
        parsed.language = langCode != null ? langCode : "";
        if (body == null) return parsed;
        int skipped = 0, cursor = 0;
        double prevSegStart = -1.0;
        while (cursor < body.length()) {
            int start = body.indexOf('{', cursor);
            if (start < 0) break;
            int end = -1, depth = 0;
            boolean objInStr = false, objEsc = false;
            // Counts brace depth outside strings to find the '}' that closes the object at start;
            // end stays -1 when the body runs out first.
            for (int p = start; p < body.length(); p++) {
                char ch = body.charAt(p);
                if (objInStr) {
                    if (objEsc) objEsc = false;
                    else if (ch == '\\') objEsc = true;
                    else if (ch == '"') objInStr = false;
                } else if (ch == '"') objInStr = true;
                else if (ch == '{') depth++;
                else if (ch == '}') {
                    depth--;
                    if (depth == 0) { end = p; break; }
                } else if ((ch == '[' || ch == ']') && depth == 1 && ch == ']') {
                    end = -1; break;
                }
            }
            // With no closing brace, the object text runs up to the next '{' that is outside a
            // string, or to the end of the body.
            String obj = body.substring(start, end > 0 ? end + 1 : nextBraceIndex(start + 1, body));
            String text = null;
            double segStart = -1.0, segEnd = -1.0;
            try {
                // Strict parsing is tried only on a complete object; when both forms are present,
                // the short keys s, e and t win over start, end and text.
                if (obj.endsWith("}")) {
                    JSONObject o = new JSONObject(obj);
                    segStart = o.has("s") ? o.optDouble("s", -1.0) : o.optDouble("start", -1.0);
                    segEnd = o.has("e") ? o.optDouble("e", -1.0) : o.optDouble("end", -1.0);
                    text = o.has("t") ? o.optString("t", null) : o.optString("text", null);
                }
            } catch (Exception e) {
                text = null; segStart = -1; segEnd = -1;
            }
            // Fall back to regex extraction when strict JSON parsing gave no usable object
            if (text == null || segStart < 0 || segEnd < 0) {
                java.util.regex.Matcher mS = startPattern.matcher(obj);
                java.util.regex.Matcher mE = endPattern.matcher(obj);
                java.util.regex.Matcher mT = textPattern.matcher(obj);
                if (mS.find() && mE.find() && mT.find()) {
                    segStart = Double.parseDouble(mS.group(1));
                    segEnd = Double.parseDouble(mE.group(1));
                    try {
                        // Wrapping the captured text in a JSON array decodes escapes such as \n
                        // and \"; if that fails, the raw captured text is kept.
                        text = new JSONArray("[\"" + mT.group(1) + "\"]").getString(0);
                    } catch (Exception e) {
                        text = mT.group(1);
                    }
                } else {
                    text = null;
                }
            }
            boolean atEnd = end < 0;
            if (atEnd) parsed.truncated = true;
            // Moves past the closing brace, or else to the next brace but at least one character
            // past start, so every pass of the loop makes progress.
            cursor = end > 0 ? end + 1 : Math.max(start + 1, nextBraceIndex(start + 1, body));
            if (text == null) { skipped++; continue; }
            double s = segStart, e = segEnd;
            String t = text.trim();
            // Rejects a negative start, an end that is not after the start, and empty text.
            if (s < 0 || e <= s || t.isEmpty()) { skipped++; continue; }
            if (s > totalDuration + 1.0) { skipped++; continue; }
            // Starts may go back by up to 0.5 s: after a kept start of 10.0, a start of 9.6 is
            // kept and a start of 9.4 is skipped.
            if (s < prevSegStart - 0.5) { skipped++; continue; }
            prevSegStart = s;
            double ce = Math.min(e, totalDuration + 1.0);
            parsed.segments.add(new TranscriptLine(t, s, ce));
            // Spread the segment time over its words by length
            String[] tw = t.split("\\s+");
            int totalLen = 0;
            for (String w : tw) totalLen += w.length() + 1;
            double rs = s;
            for (String w : tw) {
                double rdur = (ce - s) * (w.length() + 1) / Math.max(1, (double) totalLen);
                parsed.words.add(new CaptionSegment(w, rs, rs + rdur * 0.92));
                rs += rdur;
            }
        }
        if (skipped > 0 && !parsed.segments.isEmpty()) parsed.truncated = true;
        return parsed;
    }

    /**
     * The text is read from "word", falling back to "text". optDouble without a fallback gives NaN
     * for a missing time, and adding 0.0 turns -0.0 into 0.0. A word whose start is within 0.05 s
     * of a skip range is dropped; a NaN start never matches a range.
     */
    public static void addWords(Transcript m, JSONArray w) {
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.optJSONObject(i);
            if (o == null) continue;
            String t = o.optString("word", o.optString("text", "")).trim();
            if (t.isEmpty()) continue;
            double s = o.optDouble("start") + 0.0, e = o.optDouble("end") + 0.0;
            boolean inSkip = false;
            for (double[] r : m.skipRanges)
                if (s >= r[0] - 0.05 && s <= r[1] + 0.05) { inSkip = true; break; }
            if (!inSkip) m.words.add(new CaptionSegment(t, s, e));
        }
    }

    /**
     * Throws when the text is not a JSON object, and also when no segment is left after filtering.
     */
    public static Transcript fromJson(String json) throws Exception {
        JSONObject j = new JSONObject(json);
        Transcript m = new Transcript();
        m.language = j.optString("language", "");
        JSONArray s = j.optJSONArray("segments");
        if (s != null) for (int i = 0; i < s.length(); i++) {
            JSONObject o = s.getJSONObject(i);
            String text = o.optString("text", "").trim();
            // Drop segments that look like repetitive hallucinated output
            boolean hallucinated = false;
            // A segment counts as hallucinated when its compression_ratio is above 2.6, or, with
            // 24 or more tokens, when its most frequent word trigram occurs at least 6 times and
            // three times that count reaches half the token count. With 30 tokens and a count of
            // 6, 18 ≥ 15, so the segment is dropped; with 40 tokens, 18 < 20, so it is kept.
            if (o.optDouble("compression_ratio", 0) > 2.6) {
                hallucinated = true;
            } else {
                String[] tok = text.toLowerCase(java.util.Locale.ROOT).split("\\s+");
                if (tok.length >= 24) {
                    java.util.HashMap<String, Integer> grams = new java.util.HashMap<>();
                    int worst = 0;
                    for (int q = 0; q + 3 <= tok.length; q++) {
                        int c = grams.merge(tok[q] + " " + tok[q + 1] + " " + tok[q + 2], 1,
                                (a, b) -> a + b);
                        if (c > worst) worst = c;
                    }
                    if (worst >= 6 && worst * 3 >= tok.length / 2) hallucinated = true;
                }
            }
            if (hallucinated) {
                // The dropped span is recorded so that addWords can discard words spoken inside
                // it.
                m.skipRanges.add(new double[]{o.optDouble("start") + 0.0, o.optDouble("end") + 0.0});
                continue;
            }
            if (!text.isEmpty()) m.segments.add(new TranscriptLine(text,
                    o.optDouble("start") + 0.0, o.optDouble("end") + 0.0));
            JSONArray w = o.optJSONArray("words");
            // Per-segment words are used only when there is no top-level words array, which keeps
            // words from being added twice; at this point they are checked only against the skip
            // ranges of earlier segments.
            if (w != null && j.optJSONArray("words") == null) addWords(m, w);
        }
        JSONArray w = j.optJSONArray("words");
        if (w != null) addWords(m, w);
        // With no segment kept but with top-level text and words present, one segment is built
        // from the start of the first word to the end of the word that AspectUtils.fromEnd
        // returns.
        if (m.segments.isEmpty() && !j.optString("text", "").trim().isEmpty()
                && !m.words.isEmpty()) {
            m.segments.add(new TranscriptLine(j.optString("text").trim(),
                    m.words.get(0).start, ((CaptionSegment) AspectUtils.fromEnd(m.words, 1)).end));
        }
        if (m.segments.isEmpty()) throw new Exception("No speech found in this video (empty transcript)");
        return m;
    }

    // Joins overlapping chunk transcripts, moving each cut point to a nearby word boundary.
    public static Transcript mergeTranscripts(ArrayList chunks, double[] offsets,
                                              double[] effStart, double[] effEnd) {
        // Times in each chunk are relative to offsets[k]; effStart and effEnd give the absolute
        // span that each chunk owns. e0 and e1 begin as copies of them and are moved to a shared
        // cut at each boundary.
        int n = chunks.size();
        double[] e0 = new double[n], e1 = new double[n];
        for (int i = 0; i < n; i++) { e0[i] = effStart[i]; e1[i] = effEnd[i]; }
        for (int i = 1; i < n; i++) {
            Transcript previous = (Transcript) chunks.get(i - 1), current = (Transcript) chunks.get(i);
            // A boundary next to a null chunk keeps its original limits.
            if (previous == null || current == null) continue;
            double es = effStart[i];
            double from = Math.min(effEnd[i - 1], es);
            // For example, with offsets 0 and 28 and effStart[1] = effEnd[0] = 30, minCut is (30 −
            // 28) + 30 − 1.5 = 30.5.
            double minCut = (effStart[i] - offsets[i]) + from - 1.5;
            double before = Double.NaN;
            // before is the absolute start of the first word of the current chunk that begins at
            // least 1 s into that chunk.
            for (CaptionSegment w : current.words) {
                double abs = w.start + offsets[i];
                if (abs >= offsets[i] + 1.0) { before = abs; break; }
            }
            double after = Double.NaN;
            // after is the absolute end of the last word of the previous chunk that starts before
            // minCut.
            for (CaptionSegment w : previous.words) {
                double abs = w.start + offsets[i - 1];
                if (abs < minCut) after = w.end + offsets[i - 1];
            }
            // If before is 31 in the example, the cut becomes min(31, 30.5) = 30.5. If before is
            // 29.2 and after is 30.4, after is not below 28, so the cut stays at 30.
            if (before > es && !Double.isNaN(before))
                es = Math.min(before, minCut);
            else if (!Double.isNaN(before) && !Double.isNaN(after)
                    && after < es - 2.0 && before < es)
                es = Math.max(before, after);
            // Both neighbours take the same cut, so their spans meet with no gap and no overlap.
            e0[i] = es;
            e1[i - 1] = es;
        }
        Transcript merged = new Transcript();
        for (int k = 0; k < n; k++) {
            Transcript m = (Transcript) chunks.get(k);
            if (m == null) continue;
            // The language comes from the first non-null chunk whose language is not empty.
            if (merged.language.isEmpty()) merged.language = m.language;
            double o = offsets[k];
            for (TranscriptLine s : m.segments) {
                double as = s.start + o;
                // Segments and words are kept only when their absolute start falls in [e0, e1) of
                // their chunk.
                if (!(as >= e0[k] && as < e1[k])) continue;
                merged.segments.add(new TranscriptLine(s.text, as, s.end + o));
            }
            boolean first = true;
            for (CaptionSegment w : m.words) {
                double as = w.start + o;
                if (as < e0[k] || as >= e1[k]) continue;
                // Skip a word repeated across the chunk boundary
                if (first && !merged.words.isEmpty()) {
                    CaptionSegment last = (CaptionSegment) AspectUtils.fromEnd(merged.words, 1);
                    String a = last.text == null ? "" : last.text.toLowerCase(java.util.Locale.ROOT).replaceAll("[\\p{P}\\s]+", "");
                    String b = w.text == null ? "" : w.text.toLowerCase(java.util.Locale.ROOT).replaceAll("[\\p{P}\\s]+", "");
                    if (a.equals(b) && as < last.end + 0.3) { first = false; continue; }
                }
                first = false;
                merged.words.add(new CaptionSegment(w.text, as, w.end + o));
            }
        }
        return merged;
    }

    /**
     * Returns the words that overlap (from, to), with times relative to from, clamped to the range
     * and with U+FFFD characters removed.
     */
    public final ArrayList<CaptionSegment> getWordsBetween(double from, double to) {
        ArrayList<CaptionSegment> out = new ArrayList<>();
        boolean exactTiming = false;
        for (CaptionSegment w : words) {
            if (w.end <= from || w.start >= to) continue;
            String clean = w.text == null ? "" : w.text.replace("\uFFFD", "").trim();
            if (clean.isEmpty()) continue;
            exactTiming = true;
            CaptionSegment source = clean.equals(w.text) ? w : new CaptionSegment(clean, w.start, w.end);
            double s = Math.max(source.start, from) - from;
            double e = Math.min(source.end, to) - from;
            // A word shorter than 0.05 s is stretched to 0.12 s, but not past the end of the
            // range; anything still under 0.01 s is dropped.
            if (e - s < 0.05) e = Math.min(s + 0.12, to - from);
            if (e - s >= 0.01) {
                CaptionSegment shifted = new CaptionSegment(source.text, s, e);
                shifted.group = w.group;
                out.add(shifted);
            }
        }
        // When a word's end runs past the next word's start, its end is pulled back to that start,
        // but never closer than 0.01 s to its own start.
        for (int i = 0; i + 1 < out.size(); i++) {
            CaptionSegment w = out.get(i);
            CaptionSegment next = out.get(i + 1);
            if (w.end > next.start) {
                out.set(i, w.withTimes(w.start, Math.max(w.start + 0.01, next.start)));
            }
        }
        // Without word timings, estimate them from the segments
        if (!exactTiming && words.size() <= 0) for (TranscriptLine s : segments) {
            if (s.end <= from || s.start >= to) continue;
            String[] parts = s.text.trim().split("\\s+");
            int total = 0;
            for (String p : parts) total += Math.max(1, p.length());
            double start = s.start, dur = s.end - s.start;
            for (String p : parts) {
                double e = start + dur * Math.max(1, p.length()) / Math.max(1, total);
                if (!(e <= from) && !(start >= to)) out.add(new CaptionSegment(p,
                        Math.max(start, from) - from, Math.min(e, to) - from));
                start = e;
            }
        }
        return out;
    }

    /**
     * The latest end among segments and words; 0 when both lists are empty.
     */
    public final double getDuration() {
        double d = 0;
        for (TranscriptLine s : segments) d = Math.max(d, s.end);
        for (CaptionSegment w : words) d = Math.max(d, w.end);
        return d;
    }

    /**
     * Removes the items that start in [from, to), adds the items of the replacement whose start
     * plus offset falls in that span, then re-sorts both lists by start. Skip ranges lying inside
     * the span widened by 0.5 s on each side are discarded.
     */
    public final void replaceRange(Transcript replacement, double offset, double from, double to) {
        segments.removeIf(s -> s.start >= from && s.start < to);
        words.removeIf(w -> w.start >= from && w.start < to);
        for (TranscriptLine s : replacement.segments) {
            double as = s.start + offset;
            if (as >= from && as < to) segments.add(new TranscriptLine(s.text, as, s.end + offset));
        }
        for (CaptionSegment w : replacement.words) {
            double as = w.start + offset;
            if (as >= from && as < to) words.add(w.shifted(offset));
        }
        segments.sort(Comparator.comparingDouble(s -> s.start));
        words.sort(Comparator.comparingDouble(w -> w.start));
        skipRanges.removeIf(r -> r[0] >= from - 0.5 && r[1] <= to + 0.5);
    }

    public final JSONObject toJson() {
        JSONObject j = new JSONObject();
        // The keys match those fromJson reads. A missing time (NaN) is left out, so fromJson
        // reads it back as NaN.
        try {
            j.put("language", language);
            JSONArray s = new JSONArray();
            for (TranscriptLine x : segments)
                s.put(new JSONObject().putOpt("start", Double.isNaN(x.start) ? null : x.start)
                        .putOpt("end", Double.isNaN(x.end) ? null : x.end).put("text", x.text));
            j.put("segments", s);
            JSONArray w = new JSONArray();
            for (CaptionSegment e : words)
                w.put(new JSONObject().put("word", e.text).putOpt("start", Double.isNaN(e.start) ? null : e.start)
                        .putOpt("end", Double.isNaN(e.end) ? null : e.end));
            j.put("words", w);
        } catch (Exception ignored) {
        }
        return j;
    }

    /**
     * Any two-character input is returned lowercased as it is; an English language name from the
     * table gives its two-letter code, for example " Hindi" gives "hi"; anything else, and null,
     * give "".
     */
    public static String toLanguageCode(String input) {
        if (input == null) return "";
        String s = input.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.length() == 2) return s;
        String[][] map = {{"english","en"},{"hindi","hi"},{"urdu","ur"},{"bengali","bn"},
            {"punjabi","pa"},{"marathi","mr"},{"tamil","ta"},{"telugu","te"},{"gujarati","gu"},
            {"kannada","kn"},{"malayalam","ml"},{"nepali","ne"},{"spanish","es"},
            {"portuguese","pt"},{"french","fr"},{"german","de"},{"arabic","ar"},
            {"indonesian","id"},{"russian","ru"},{"japanese","ja"},{"korean","ko"},
            {"chinese","zh"},{"turkish","tr"},{"italian","it"}};
        for (String[] m : map) if (m[0].equals(s)) return m[1];
        return "";
    }

}
