/*
 * Turns transcripts and audio into short-clip decisions using hosted AI models: Gemini picks clips
 * from a line-numbered transcript, moves clip ends to where a topic finishes, translates or
 * transliterates caption text and can transcribe audio, while Groq's Whisper endpoint returns
 * timed transcripts and detects the spoken language. Every Gemini request passes through
 * askModelsRacing, which orders models with pickModels and races up to two workers whose requests
 * callGeminiModels sends, retries and falls back on. callGeminiModels reads the five volatile
 * request fields at send time, so callers set them first and reset them in a finally block. The
 * cached model list and model cool-downs persist in shared preferences.
 */
package com.draronia.shortsmaker.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.AppLog;
import app.ui.AskTask;
import app.ui.Canceller;
import app.ui.CaptionSegment;
import app.ui.CaptionSplitter;
import app.ui.CaptionStyles;
import app.ui.CaptionSupport;
import app.ui.ClientFactory;
import app.ui.ClipSuggestion;
import app.ui.ContentType;
import app.ui.ContentTypes;
import app.ui.EndVerdict;
import app.ui.FormBuilder;
import app.ui.FormPart;
import app.ui.FormParts;
import app.ui.Genres;
import app.ui.HeaderUtils;
import app.ui.HttpBody;
import app.ui.HttpCall;
import app.ui.HttpResponse;
import app.ui.IndexComparator;
import app.ui.Lists;
import app.ui.MultipartForm;
import app.ui.ProgressListener;
import app.ui.PromptTask;
import app.ui.RequestBuilder;
import app.ui.ShortItem;
import app.ui.StringMatchPredicate;
import app.ui.Transcript;
import app.ui.TranscriptLine;
import app.ui.UploadBody;
import app.ui.WorkerThreadFactory;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClipAiService {
    /**
     * The built-in model order that pickModels copies when neither the preference cache nor a
     * fresh listing yields any model name; pickModels reads exactly six entries, so the array must
     * keep at least six.
     */
    public static final String[] FALLBACK_MODELS = {"gemini-2.5-flash-lite", "gemini-flash-lite-latest", "gemini-2.0-flash-lite", "gemini-2.0-flash", "gemini-2.5-flash", "gemini-flash-latest"};
    /**
     * Base64 audio that callGeminiModels attaches as an inlineData part next to the prompt
     * whenever it is non-null, with audioMimeType as its type. transcribeWithGemini sets both and
     * clears them in its finally block; while they are set, every Gemini request made through this
     * instance carries the audio.
     */
    public volatile String audioBase64;
    public volatile String audioMimeType;
    /**
     * When true, callGeminiModels raises maxOutputTokens to 32768 and the per-call timeout from 40
     * to 120 seconds, for answers as long as a full transcript.
     */
    public volatile boolean jsonMode;
    /**
     * Switches the thinking settings to their lowest values: thinkingBudget 0 instead of 1024 on
     * 2.5 Flash models, thinkingLevel "minimal" instead of "low" on gemini-3 models.
     */
    public volatile boolean thinkingMinimal;
    /**
     * Sent as generationConfig.responseSchema; null sends plain JSON mode. callGeminiModels copies
     * it once per model, so dropping it after a schema-related 400 affects only that model's
     * remaining attempts.
     */
    public volatile JSONObject responseSchema;
    public final Context context;
    /**
     * Polled through throwIfCancelled in every retry loop, in the racing poll loop and during
     * sleepCancellable, so a cancel is noticed between requests and during waits.
     */
    public final Canceller cancelToken;

    public ClipAiService(Context context, Canceller cancelToken) {
        // Only the application context is kept, so a service held by a background task does not
        // keep a screen alive.
        this.context = context.getApplicationContext();
        this.cancelToken = cancelToken;
    }

    /**
     * Asks the models once for all clips, then moves ends in place through applyEndPhrases. Any
     * failure other than cancellation is logged and the clips keep their current ends, so this
     * step never makes clip finding fail; cancellation is rethrown so the caller stops. An empty
     * list returns before any prompt is built.
     */
    public final void refineClipEndings(ArrayList<ShortItem> clips, Transcript transcript, double videoDuration) {
        if (clips.isEmpty()) {
            return;
        }
        try {
            String prompt = buildEndingPrompt(clips, transcript, videoDuration);
            long startedAt = System.currentTimeMillis();
            // Low temperature 0.2 for consistent picks; a backup worker joins if the first gives
            // no answer within 15 seconds.
            String reply = askModelsRacing(prompt, 0.2d, 15000L, new StringMatchPredicate(0));
            ArrayList<EndVerdict> endPhrases = parseEndPhrases(reply);
            int moved = ClipAiService.applyEndPhrases(clips, transcript, videoDuration, endPhrases);
            // Timing starts after the prompt is built, so it covers the model wait, parsing and
            // applying. Example: 4,300 ms elapsed is logged as "4.3 s".
            double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
            AppLog.addEntry(String.format(Locale.US,
                    "Clip endings: AI checked %d clip%s in %.1f s, %d end%s moved to where the topic finishes",
                    Integer.valueOf(clips.size()), clips.size() == 1 ? "" : "s", Double.valueOf(seconds),
                    Integer.valueOf(moved), moved == 1 ? "" : "s"), false);
            endPhrases.isEmpty();
        } catch (CancelToken.Cancelled cancelled) {
            throw cancelled;
        } catch (Exception exception) {
            AppLog.addEntry("Clip endings: AI check skipped (" + exception.getMessage() + "), using the transcript's sentence ends", false);
        }
    }

    /**
     * Each clip gets its own numbered phrase list from CaptionSplitter.buildSegments, where
     * element 1 of each row is the phrase end time as a Double and element 2 its text. Phrase
     * numbers restart at 0 per clip and the model answers with them, so applyEndPhrases must
     * rebuild exactly the same list with the same start and limit; changing the limit here alone
     * would shift the mapping.
     */
    public static String buildEndingPrompt(ArrayList<ShortItem> clips, Transcript transcript, double videoDuration) {
        StringBuilder prompt = new StringBuilder("You are the editor deciding where each short-form clip (YouTube Shorts / Reels) cut from a podcast should END. The start of every clip is already fixed. For each clip, read what is said after its start and choose the phrase where the clip's topic, answer or story is COMPLETE: the sentence that lands the point, punchline, reveal, lesson or emotional peak.\n");
        prompt.append(
                "RULES:\n" +
                        "1. The chosen phrase must finish a complete sentence and thought. Never end on a half sentence, a connector (aur, toh, lekin, ki, kyunki, and, but, so, because), a list that is still going, a question whose answer has not come yet, or just before the payoff.\n" +
                        "2. PAYOFF CHECK: read the 2-4 phrases right AFTER your choice. If they finish the story (what happened, the result, the reveal, 'so I did X'), answer or explain what was just set up, or deliver the punchline, move the end to include them. A clip that sets up a problem, a question or a claim must include its answer/explanation when it comes before the limit. Viewers hate a short that stops right before the payoff.\n" +
                        "3. Do NOT end on a sentence that opens a NEW point ('we also have to worry about X', 'the second thing is', 'aur ek baat'): end on the sentence before it, or include the new point's explanation if it belongs to the same topic and fits.\n" +
                        "4. Best end: the speaker wraps up and the conversation moves on (a pause, the other person reacts or asks something new, a new topic). Find where the NEXT topic or question begins and end right before it. When unsure between two ends, choose the LATER one (still before the limit): an unfinished short is much worse than a slightly long one.\n" +
                        "5. The clip must end BEFORE the line marked '90 SECOND LIMIT'. If the topic continues past it, choose the LAST phrase before the limit where a point is fully made (a natural mini-conclusion) and set complete=false.\n" +
                        "6. The clip must end AFTER the line marked 'MINIMUM' (shorter is not a finished short) unless the whole story is truly complete before it (then complete=true). Most good shorts end between the 'TARGET 45 SECONDS' line and the limit: if the story or answer is still going at 20-40 s, keep going to where it really ends.\n" +
                        "Return ONLY a JSON array, one object per clip: {\"clip\": <clip number>, \"end_phrase\": <phrase number>, \"complete\": true|false, \"reason\": \"<max 8 words>\"}\n\n");
        for (int c = 0; c < clips.size(); c++) {
            ShortItem clip = clips.get(c);
            // Phrases run up to 115 seconds past the start, beyond the 90-second limit marker, so
            // the model can see what follows the limit. A non-positive duration counts as unknown.
            // Example: start 300 and duration 380 give a limit of 380; with duration 1000 it is
            // 415.
            double limit = Math.min(videoDuration > 0 ? videoDuration : Double.MAX_VALUE, clip.start + 115);
            List<Object[]> phrases = CaptionSplitter.buildSegments(transcript.segments, transcript.words, clip.start, limit);
            // The clip number is the list index, which parseEndPhrases returns and applyEndPhrases
            // uses to find the clip again.
            prompt.append("=== CLIP ").append(c).append(" \u2014 starts with: \"")
                    .append(clip.startText == null ? "" : clip.startText.replace("\"", "'")).append("\"");
            if (clip.title != null && !clip.title.isEmpty()) {
                prompt.append(" (title: ").append(clip.title.replace("\"", "'")).append(")");
            }
            prompt.append(" \u2014 the app's current end is phrase ");
            double currentEnd = clip.end;
            // Finds the phrase whose end time is closest to the clip's current end. Example:
            // phrase ends 12.0, 18.5 and 25.0 with the end at 20 give differences 8, 1.5 and 5, so
            // phrase 1; the strict comparison keeps the earlier phrase on a tie, and an empty
            // phrase list leaves 0.
            int nearest = 0;
            double nearestDiff = 1e9d;
            for (int p = 0; p < phrases.size(); p++) {
                double diff = Math.abs(((Double) phrases.get(p)[1]) - currentEnd);
                if (diff < nearestDiff) {
                    nearestDiff = diff;
                    nearest = p;
                }
            }
            prompt.append(nearest).append(" ===\n");
            // Minimum length is the clip's own minLength, or 20 seconds when that is zero or
            // negative; applyEndPhrases uses the same rule.
            double floor = clip.minLength > 0 ? clip.minLength : 20.0;
            boolean showedFloor = false;
            boolean showedTarget = false;
            boolean showedLimit = false;
            // Each marker is printed once, just before the first phrase whose end offset from the
            // clip start reaches it: the minimum at or above the floor, the target at 45 or more
            // only when the floor is below 45, and the limit strictly above 90. Example: floor 30
            // and offsets 28, 31, 46, 92 put MINIMUM before the 31 s phrase, TARGET before 46 and
            // LIMIT before 92.
            for (int p = 0; p < phrases.size(); p++) {
                double offset = ((Double) phrases.get(p)[1]) - clip.start;
                if (!showedFloor && offset >= floor) {
                    prompt.append(String.format(Locale.US, "---- MINIMUM %.0f SECONDS ----\n", Double.valueOf(floor)));
                    showedFloor = true;
                }
                if (!showedTarget && offset >= 45 && floor < 45) {
                    prompt.append("---- TARGET 45 SECONDS ----\n");
                    showedTarget = true;
                }
                if (!showedLimit && offset > 90) {
                    prompt.append("---- 90 SECOND LIMIT ----\n");
                    showedLimit = true;
                }
                // Each line reads "number [+offset s] text", with the offset rounded to whole
                // seconds and formatted with Locale.US so the digits do not depend on the device
                // language.
                prompt.append(p).append(String.format(Locale.US, " [+%.0fs] ", Double.valueOf(offset)))
                        .append((String) phrases.get(p)[2]).append('\n');
            }
            prompt.append('\n');
        }
        return prompt.toString();
    }

    /**
     * Tolerates prose around the JSON: the text from the first '[' to the last ']' is parsed as an
     * array, and without brackets a single '{...}' object is wrapped into a one-row array. Null
     * input, no JSON or a parse error all give an empty list instead of an exception, which
     * refineClipEndings logs as zero moves.
     */
    public static ArrayList<EndVerdict> parseEndPhrases(String reply) {
        ArrayList<EndVerdict> verdicts = new ArrayList<>();
        if (reply == null) {
            return verdicts;
        }
        int from = reply.indexOf('[');
        int to = reply.lastIndexOf(']');
        try {
            JSONArray rows = null;
            if (from >= 0 && to > from) {
                rows = new JSONArray(reply.substring(from, to + 1));
            } else {
                int objFrom = reply.indexOf('{');
                int objTo = reply.lastIndexOf('}');
                if (objFrom >= 0 && objTo > objFrom) {
                    rows = new JSONArray().put(new JSONObject(reply.substring(objFrom, objTo + 1)));
                }
            }
            if (rows == null) {
                return verdicts;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                EndVerdict verdict = new EndVerdict();
                // Rows without a non-negative clip and phrase number are dropped; "phrase" is read
                // when "end_phrase" is absent, and a missing "complete" counts as true, which lets
                // applyEndPhrases shorten a clip below its floor.
                verdict.clip = row.optInt("clip", -1);
                verdict.phrase = row.optInt("end_phrase", row.optInt("phrase", -1));
                verdict.complete = row.optBoolean("complete", true);
                verdict.reason = row.optString("reason", "").trim();
                if (verdict.clip >= 0 && verdict.phrase >= 0) {
                    verdicts.add(verdict);
                }
            }
        } catch (Exception exception) {
            return verdicts;
        }
        return verdicts;
    }

    /**
     * Validates each verdict against the clip and the rebuilt phrase list, snaps the chosen phrase
     * end, and writes end, endReason and topicComplete for every verdict that passes. The returned
     * count includes only ends that moved by more than 0.05 seconds, although smaller changes are
     * still written. Verdicts are applied in list order, so a later verdict for the same clip
     * overrides an earlier one.
     */
    public static int applyEndPhrases(ArrayList<ShortItem> clips, Transcript transcript,
                                      double videoDuration, ArrayList<EndVerdict> verdicts) {
        ArrayList<TranscriptLine> segments = transcript.segments;
        int moved = 0;
        for (EndVerdict verdict : verdicts) {
            // Clip numbers outside the list are ignored rather than treated as errors.
            if (verdict.clip < 0 || verdict.clip >= clips.size()) {
                continue;
            }
            ShortItem clip = clips.get(verdict.clip);
            double limit = Math.min(videoDuration > 0 ? videoDuration : Double.MAX_VALUE, clip.start + 115);
            List<Object[]> phrases = CaptionSplitter.buildSegments(segments, transcript.words, clip.start, limit);
            // A phrase number past the rebuilt list is skipped.
            if (verdict.phrase >= phrases.size()) {
                continue;
            }
            double chosenEnd = ((Double) phrases.get(verdict.phrase)[1]);
            // A phrase ending less than 5 seconds after the start is rejected before snapping;
            // after snapping the clip must still be at least 8 seconds long.
            if (chosenEnd - clip.start < 5) {
                continue;
            }
            double floor = clip.minLength > 0 ? clip.minLength : 20.0;
            // The result of CaptionSplitter.findBreakTime, not the phrase end, becomes the new
            // end; it receives the floor and the verdict's completeness flag.
            double snapped = CaptionSplitter.findBreakTime(segments, transcript.words, clip.start, chosenEnd, videoDuration, floor, verdict.complete);
            double length = snapped - clip.start;
            if (length < 8) {
                continue;
            }
            // An incomplete verdict may not shrink a clip below its floor, with 0.5 s slack, when
            // the current clip already reaches it. Example with floor 20: a 25-second clip whose
            // snapped length is 15 keeps its end when complete is false, but moves to 15 when
            // complete is true.
            if (!verdict.complete && length < floor - 0.5 && clip.end - clip.start >= floor - 0.5) {
                continue;
            }
            // Two clips overlap when this clip's new span and another clip's span share more than
            // 1 second. Example: new span 100–150 and another clip at 148–170 give min(150, 170) −
            // max(100, 148) = 2, so the move is refused. The other clip's end may already have
            // been moved earlier in this loop.
            boolean overlaps = false;
            for (ShortItem other : clips) {
                if (other != clip && Math.min(snapped, other.end) - Math.max(clip.start, other.start) > 1.0) {
                    overlaps = true;
                }
            }
            if (overlaps) {
                continue;
            }
            if (Math.abs(snapped - clip.end) > 0.05) {
                moved++;
            }
            clip.end = snapped;
            clip.endReason = verdict.reason;
            clip.topicComplete = verdict.complete;
        }
        return moved;
    }

    /**
     * Reads a delay such as "retry in 1h2m3.5s" from a quota message; the (?!s) after m keeps "ms"
     * from being read as minutes, and the pattern matches only lowercase "retry in". The result
     * adds a 60-second margin. Example: "retry in 2m30s" gives 150 s, so 150,000 + 60,000 =
     * 210,000 ms. No match, no numbers or a zero total give 21,600,000 ms, six hours.
     */
    public static long parseRetryDelay(String body) {
        Matcher matcher = Pattern.compile("retry in\\s*(?:(\\d+)h)?\\s*(?:(\\d+)m(?!s))?\\s*(?:([\\d.]+)s)?").matcher(body);
        if (!matcher.find() || (matcher.group(1) == null && matcher.group(2) == null && matcher.group(3) == null)) {
            return 21600000L;
        }
        double seconds = (matcher.group(1) != null ? Long.parseLong(matcher.group(1)) * 3600 : 0L) +
                (matcher.group(2) != null ? Long.parseLong(matcher.group(2)) * 60 : 0L) +
                (matcher.group(3) != null ? Double.parseDouble(matcher.group(3)) : 0.0d);
        return seconds > 0 ? 60000L + ((long) (seconds * 1000)) : 21600000L;
    }

    /**
     * Prefers the exception's own message; otherwise returns the simple class name followed by the
     * cause described the same way in parentheses. Example: a message-less SocketException caused
     * by an IOException "reset" gives "SocketException (reset)".
     */
    public static String describeError(Throwable error) {
        if (error == null) return "unknown error";
        String message = error.getMessage();
        if (message != null && !message.isEmpty()) return message;
        Throwable cause = error.getCause();
        String description = error.getClass().getSimpleName();
        if (cause != null && cause != error) {
            description = description + " (" + describeError(cause) + ")";
        }
        return description;
    }

    /**
     * Reads error.message from an API error body; anything unparsable or lacking that path gives
     * "", never null, so callers can lowercase the result directly.
     */
    public static String extractApiErrorMessage(String response) {
        try {
            return new JSONObject(response).getJSONObject("error").optString("message", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Maps by file extension, ignoring case; any other extension, including .m4a or .mp4, is sent
     * as audio/mp4.
     */
    public static String audioMimeTypeOf(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".webm")) {
            return "audio/webm";
        }
        if (name.endsWith(".ogg") || name.endsWith(".opus")) {
            return "audio/ogg";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".flac")) {
            return "audio/flac";
        }
        return "audio/mp4";
    }

    /**
     * Ranks a model name as ten times its version plus 4 for non-lite models. Example:
     * "gemini-2.5-flash" gives 29, "gemini-2.5-flash-lite" 25, "gemini-2.0-flash" 24; an
     * unversioned "latest" name is treated as version 2.55, so "gemini-flash-latest" gives 29.5
     * and ranks just above 2.5 Flash. A name with neither a version nor "latest" scores 0 or 4.
     */
    public static double modelVersionScore(String model) {
        String lowerCaseModel = model.toLowerCase(Locale.US);
        Matcher versionMatcher = Pattern.compile("gemini-(\\d+(?:\\.\\d+)?)").matcher(lowerCaseModel);
        double version = 0.0d;
        if (versionMatcher.find()) {
            try {
                version = Double.parseDouble(versionMatcher.group(1));
            } catch (Exception ignored) {
                version = 0.0d;
            }
        } else if (lowerCaseModel.contains("latest")) {
            version = 2.55d;
        }
        return version * 10 + (lowerCaseModel.contains("lite") ? 0 : 4);
    }

    /**
     * Throws ApiException with a retry hint when no JSON array can be parsed, as with an answer
     * cut off mid-array; text around the array is ignored by slicing from the first '[' to the
     * last ']'. Rows that are not objects, lack a usable time span or start in the last 3 seconds
     * of the video are dropped, and ends past the video are clamped. The kept list is sorted with
     * IndexComparator(2).
     */
    public static ArrayList<ClipSuggestion> parseClips(String answer, double videoDuration, Transcript transcript)
            throws AiClient.ApiException {
        int arrayStart = answer.indexOf('[');
        int arrayEnd = answer.lastIndexOf(']');
        String jsonText = (arrayStart >= 0 && arrayEnd > arrayStart)
                ? answer.substring(arrayStart, arrayEnd + 1) : answer;
        JSONArray items;
        try {
            items = new JSONArray(jsonText);
        } catch (Exception exception) {
            throw new AiClient.ApiException("The AI answer was incomplete. Tap Retry.");
        }
        ArrayList<ClipSuggestion> clips = new ArrayList<ClipSuggestion>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            ClipSuggestion c = new ClipSuggestion();
            // Explicit seconds win; -1 marks them missing so the line numbers can fill them from
            // transcript.segments, which must be the same transcript the prompt's line numbers
            // came from.
            c.start = item.optDouble("start", -1);
            c.end = item.optDouble("end", -1);
            c.startLine = item.optInt("start_line", -1);
            c.endLine = item.optInt("end_line", -1);
            ArrayList<TranscriptLine> segments = transcript.segments;
            int segCount = segments.size();
            if (Double.isNaN(c.start) || c.start < 0) {
                if (c.startLine >= 0 && c.startLine < segCount) c.start = segments.get(c.startLine).start;
            }
            if (Double.isNaN(c.end) || c.end <= 0) {
                if (c.endLine >= 0 && c.endLine < segCount) c.end = segments.get(c.endLine).end;
            }
            // A default score from answer position: 95 for the first row, 92 for the second, and
            // so on down to a floor of 1; viral_score replaces it, clamped to 1–100.
            int score = 95 - i * 3;
            score = Math.max(1, Math.min(100, item.optInt("viral_score", score)));
            c.hookScore = readScore(item, "hook_score");
            c.standaloneScore = readScore(item, "standalone_score");
            c.valueScore = readScore(item, "value_score");
            c.payoffScore = readScore(item, "payoff_score");
            // When all four sub-scores are present, their weighted mix replaces both. Example:
            // hook 80, standalone 70, value 60 and payoff 90 give 28 + 14 + 15 + 18 = 75.
            if (c.hookScore >= 0 && c.standaloneScore >= 0 && c.valueScore >= 0 && c.payoffScore >= 0) {
                double composite = c.hookScore * 0.35 + c.standaloneScore * 0.20 + c.valueScore * 0.25 + c.payoffScore * 0.20;
                score = (int) Math.max(1, Math.min(100, Math.round(composite)));
            }
            c.score = score;
            c.title = item.optString("title", "").trim();
            c.hookText = item.optString("hook_text", item.optString("hook", "")).trim();
            c.endText = item.optString("end_text", "").trim();
            c.endReason = item.optString("end_reason", "").trim();
            // topicComplete and videoIsPodcast are assigned only when the key is present, so an
            // absent key leaves ClipSuggestion's own default.
            if (item.has("topic_complete")) {
                c.topicComplete = item.optBoolean("topic_complete", true);
            }
            c.reason = item.optString("reason", "").trim();
            c.type = item.optString("type", "").trim().toLowerCase(Locale.US);
            c.questionLine = item.optInt("question_line", -1);
            c.needsContext = item.optBoolean("needs_context", false);
            c.hasProfanity = item.optBoolean("has_profanity", false);
            if (item.has("video_is_podcast")) {
                c.videoIsPodcast = item.optBoolean("video_is_podcast", false);
            }
            if (Double.isNaN(c.start) || Double.isNaN(c.end)) continue;
            // Example with a 600-second video: a start of 598 is dropped and an end of 640 becomes
            // 600. A non-positive duration skips both checks.
            if (videoDuration > 0) {
                if (c.start >= videoDuration - 3) continue;
                if (c.end > videoDuration) c.end = videoDuration;
            }
            // A start still negative after the line fallback, or an end not after the start, drops
            // the row.
            if (c.start >= 0 && c.end > c.start) clips.add(c);
        }
        Collections.sort(clips, new IndexComparator(2));
        return clips;
    }

    /**
     * Returns -1 both for a missing field and for a negative value, so -1 means "no score" to the
     * composite check in parseClips; values above 100 are capped.
     */
    public static int readScore(JSONObject item, String field) {
        if (!item.has(field)) {
            return -1;
        }
        int value = item.optInt(field, -1);
        return value < 0 ? -1 : Math.min(100, value);
    }

    // Asks the AI only about the lines and words outside the given time ranges, then maps
    // the returned line numbers back to the full transcript.
    public final ArrayList<ClipSuggestion> findClipsInRanges(int clipFocus, String videoTitle, Transcript full,
                                                             ArrayList<double[]> speechRanges, int wanted, double videoDuration) {
        // A line is left out when more than half its length (taken as at least 0.1 s) overlaps any
        // range; a word only when it lies wholly inside one. Example: a 4-second line with 2.5
        // seconds inside a range is left out, one with 2 seconds stays. sourceIndex records each
        // kept line's index in the full transcript. Kept lines keep their original times, so
        // returned start and end seconds need no shift.
        Transcript view = new Transcript();
        view.language = full.language;
        ArrayList<Integer> sourceIndex = new ArrayList<Integer>();
        for (int li = 0; li < full.segments.size(); li++) {
            TranscriptLine line = full.segments.get(li);
            boolean covered = false;
            for (double[] range : speechRanges) {
                double overlap = Math.min(line.end, range[1]) - Math.max(line.start, range[0]);
                double length = Math.max(0.1, line.end - line.start);
                if (overlap > length * 0.5) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                view.segments.add(line);
                sourceIndex.add(li);
            }
        }
        for (CaptionSegment word : full.words) {
            boolean covered = false;
            for (double[] range : speechRanges) {
                if (word.start >= range[0] && word.end <= range[1]) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                view.words.add(word);
            }
        }
        // Fewer than three remaining lines returns an empty list without asking the model.
        if (view.segments.size() < 3) {
            return new ArrayList<ClipSuggestion>();
        }
        // The schema is switched on only for this request and reset in finally, so later requests
        // on this instance go without it even if clip finding throws.
        responseSchema = clipResponseSchema();
        ArrayList<ClipSuggestion> result;
        try {
            result = findClipsChunked(clipFocus, videoTitle, view, wanted, videoDuration);
        } finally {
            responseSchema = null;
        }
        for (ClipSuggestion c : result) {
            int lastLine = full.segments.size();
            // Line numbers outside the view become -1 instead of pointing at an unrelated line.
            c.startLine = c.startLine >= 0 && c.startLine < sourceIndex.size() ? sourceIndex.get(c.startLine) : -1;
            c.endLine = c.endLine >= 0 && c.endLine < sourceIndex.size() ? sourceIndex.get(c.endLine) : -1;
            c.questionLine = c.questionLine >= 0 && c.questionLine < sourceIndex.size() ? sourceIndex.get(c.questionLine) : -1;
            if (c.startLine >= lastLine) {
                c.startLine = -1;
            }
            if (c.endLine >= lastLine) {
                c.endLine = -1;
            }
        }
        return result;
    }

    /**
     * Same search as the ranged one but over the whole transcript, with the clip schema on for
     * just this request.
     */
    public final ArrayList<ClipSuggestion> findClipsWhole(int clipFocus, String videoTitle, Transcript transcript, int wanted, double videoDuration) {
        responseSchema = clipResponseSchema();
        try {
            return findClipsChunked(clipFocus, videoTitle, transcript, wanted, videoDuration);
        } finally {
            responseSchema = null;
        }
    }

    /**
     * Field types follow from the name: names ending in _line or _score are integers, start and
     * end numbers, four flags booleans, the rest strings, with "type" limited to six values. Every
     * field except reason, has_profanity, video_is_podcast, end_reason and topic_complete is
     * required, and propertyOrdering follows the array order. A JSON failure returns null, which
     * sends requests without a schema.
     */
    public static JSONObject clipResponseSchema() {
        try {
            String[] fieldNames = {"type", "question_line", "start_line", "end_line", "start", "end", "hook_text", "end_text", "end_reason", "topic_complete", "title", "needs_context", "hook_score", "standalone_score", "value_score", "payoff_score", "viral_score", "reason", "has_profanity", "video_is_podcast"};
            JSONObject properties = new JSONObject();
            for (String name : fieldNames) {
                String type;
                if (name.endsWith("_line") || name.endsWith("_score")) {
                    type = "INTEGER";
                } else if (name.equals("start") || name.equals("end")) {
                    type = "NUMBER";
                } else if (name.equals("needs_context") || name.equals("has_profanity") || name.equals("video_is_podcast")
                        || name.equals("topic_complete")) {
                    type = "BOOLEAN";
                } else {
                    type = "STRING";
                }
                JSONObject schemaField = new JSONObject().put("type", type);
                if (name.equals("type")) {
                    schemaField.put("enum", new JSONArray().put("qa").put("story").put("opinion")
                            .put("fact").put("funny").put("other"));
                }
                properties.put(name, schemaField);
            }
            JSONArray ordering = new JSONArray();
            JSONArray required = new JSONArray();
            for (String name : fieldNames) {
                ordering.put(name);
                if (!name.equals("reason") && !name.equals("has_profanity") && !name.equals("video_is_podcast")
                        && !name.equals("end_reason") && !name.equals("topic_complete")) {
                    required.put(name);
                }
            }
            JSONObject item = new JSONObject()
                    .put("type", "OBJECT").put("properties", properties)
                    .put("required", required).put("propertyOrdering", ordering);
            return new JSONObject().put("type", "ARRAY").put("items", item);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Renders the transcript as numbered rows, splits the text into at most three parts on row
     * boundaries, and asks about each part in parallel when there is more than one. Every part
     * keeps the global line numbers and receives the full transcript, so parseClips maps lines to
     * times correctly for any part.
     */
    @SneakyThrows
    public final ArrayList<ClipSuggestion> findClipsChunked(int clipFocus, String videoTitle,
                                                            Transcript transcript, int wanted, double videoDuration) {
        ArrayList<TranscriptLine> segments = transcript.segments;
        int count = segments.size();
        long totalChars = 0;
        // Each line is estimated at its text length plus 14 characters for number and timestamps.
        // Lines per row is that total divided by 240,000, rounded up: under 240,000 characters
        // every line gets its own row, while 500,000 gives three lines per row.
        for (TranscriptLine line : segments) totalChars += line.text.length() + 14L;
        int linesPerChunk = (int) Math.max(1, Math.ceil(totalChars / (double) Math.max(1000, 240000)));

        StringBuilder all = new StringBuilder();
        for (int start = 0; start < count; start += linesPerChunk) {
            int end = Math.min(count - 1, start + linesPerChunk - 1);
            // Line-numbered so the AI can point at lines; the bracket gives the group's time range in seconds.
            all.append(start).append(" [")
                    .append(Math.round(segments.get(start).start)).append('-')
                    .append(Math.round(segments.get(end).end)).append("] ");
            for (int i = start; i <= end; i++) {
                if (i > start) all.append(' ');
                all.append(segments.get(i).text.trim());
            }
            all.append('\n');
        }
        String transcriptText = all.toString();
        ArrayList<String> chunks = new ArrayList<String>();
        int maxChunkChars = 90000;
        // Parts are ceil(length / 90,000), capped at three. Example: 150,000 characters give two
        // parts of about 75,000; 400,000 give three of about 133,000, since the cap outranks the
        // 90,000 target.
        int chunkCount = (int) Math.min(3, Math.ceil(transcriptText.length() / (double) Math.max(1, maxChunkChars)));
        if (chunkCount <= 1) {
            chunks.add(transcriptText);
        } else {
            int targetLen = transcriptText.length() / chunkCount;
            int cursor = 0;
            for (int c = 0; c < chunkCount - 1; c++) {
                // Each cut moves to the first newline at or after the target length, so a row is
                // never split; if no newline is left the loop stops and the rest becomes the last
                // part.
                int cut = transcriptText.indexOf('\n', cursor + targetLen);
                if (cut < 0) break;
                chunks.add(transcriptText.substring(cursor, cut + 1));
                cursor = cut + 1;
            }
            if (cursor < transcriptText.length()) {
                chunks.add(transcriptText.substring(cursor));
            }
        }
        if (chunks.size() <= 1) {
            // A single part runs on the calling thread and its exceptions propagate unchanged.
            return findClipsInPart(clipFocus, videoTitle, transcriptText, transcript, wanted, videoDuration);
        }
        AppLog.addEntry("Long transcript: asking the AI about " + chunks.size() + " parts in parallel", false);
        ExecutorService pool = Executors.newFixedThreadPool(chunks.size());
        ArrayList<Future<ArrayList<ClipSuggestion>>> futures = new ArrayList<Future<ArrayList<ClipSuggestion>>>();
        // Each part asks for its share of the wanted clips plus one, at least two. Example: 8
        // wanted over 3 parts gives ceil(2.67) + 1 = 4; 1 wanted gives 2.
        final int perChunkWanted = Math.max(2, (int) Math.ceil(wanted / (double) chunks.size()) + 1);
        for (final String chunk : chunks) {
            futures.add(pool.submit(() -> findClipsInPart(clipFocus, videoTitle, chunk, transcript, perChunkWanted, videoDuration)));
        }
        ArrayList<ClipSuggestion> merged = new ArrayList<ClipSuggestion>();
        Exception lastError = null;
        try {
            // Results are collected in submission order; a failing part is logged and skipped, but
            // cancellation is rethrown at once and shutdownNow in finally interrupts the remaining
            // parts. Because findClipsInPart throws when it finds nothing, an empty part also
            // counts as a failure here.
            for (Future<ArrayList<ClipSuggestion>> future : futures) {
                try {
                    merged.addAll(future.get());
                } catch (ExecutionException exception) {
                    Throwable cause = exception.getCause();
                    if (cause instanceof CancelToken.Cancelled) {
                        throw (CancelToken.Cancelled) cause;
                    }
                    lastError = cause instanceof Exception ? (Exception) cause : new Exception(cause);
                    AppLog.addEntry("AI part failed: " + cause.getMessage(), true);
                }
            }
        } finally {
            pool.shutdownNow();
        }
        if (merged.isEmpty()) {
            // Only when every part failed or came back empty does the last error escape;
            // @SneakyThrows lets this checked exception through without a throws clause.
            throw lastError != null ? lastError : new AiClient.ApiException("No strong moments found in this video");
        }
        Collections.sort(merged, new IndexComparator(0));
        return merged;
    }

    /**
     * Builds the full clip-finding prompt, asks the racing models and parses the answer; an empty
     * result becomes an ApiException, so callers never receive an empty list. The count asked for
     * is wanted + 3, capped at 18: 5 wanted asks for 8, 20 wanted for 18.
     */
    public final ArrayList<ClipSuggestion> findClipsInPart(int clipFocus, String videoTitle, String transcriptText,
                                                           Transcript transcript, int wanted, double videoDuration)
            throws AiClient.ApiException {
        StringBuilder prompt = new StringBuilder("You are a top short-form video editor (the clip finder of apps like OpusClip). Find the ");
        prompt.append(Math.min(18, wanted + 3))
                .append(" clips from this video that are most likely to go viral as YouTube Shorts / Reels.\n");
        prompt.append("VIDEO TITLE: \"").append(videoTitle != null ? videoTitle.replace("\"", "'") : "YouTube video").append("\"\n");
        if (videoDuration > 0) {
            prompt.append(String.format(Locale.US, "VIDEO LENGTH: %.0f seconds. Every timestamp must be inside 0-%.0f.\n", videoDuration, videoDuration));
        }
        prompt.append("GENRE FOCUS: ");
        // The genre text comes from Genres.ordinal(clipFocus), while the podcast-only blocks
        // further down test clipFocus == 1 directly; the two choices are made separately.
        switch (Genres.ordinal(clipFocus)) {
            case 0:
                prompt.append("Podcast / interview / talk: surprising revelations, strong opinions, clear life lessons, funny stories, heated debates, emotional confessions.");
                break;
            case 1:
                prompt.append("Movie / series / drama: confrontations, emotional turning points, goosebump dialogues, plot twists, iconic comedy.");
                break;
            case 2:
                prompt.append("Gaming / stream: clutch plays, hilarious fails, rage or shock reactions, high-energy commentary peaks.");
                break;
            default:
                prompt.append("Auto-detect the niche from the title and transcript (vlog, challenge, tech, roast, education, story, etc.).");
        }
        prompt.append("\n\nTHE HOOK RULE (most important): the clip's FIRST sentence (first 1-3 seconds) is the hook. It must be a clear, complete, easy line that ANYONE understands with zero context and that makes them stay: a question, a bold claim, a surprising fact, a strong opinion, an emotional line, or the first line of a story. A stranger scrolling past must get it instantly.\n");
        prompt.append("REJECT openers that lean on earlier context: fillers/connectors like 'aur', 'toh', 'to', 'matlab', 'wahi', 'haan to', 'isliye', 'lekin', 'kyunki', 'jaise maine kaha', 'and', 'so', 'but', 'because', 'like I said', 'that's why', 'um', or a line that answers a question we didn't hear, or uses 'he/she/it/this/that/woh/yeh' for something not yet named. If the best moment begins mid-thought, choose a later (or earlier) line that starts a fresh sentence and works as a hook; if none works, skip that moment.\n");
        prompt.append("CLEAN, CLEAR START (v2): prefer moments whose opening sentence is a clear QUESTION (\"Kya aap jaante ho...?\", \"Why does...?\", \"Sabse badi galti kya hai?\") or a hook that NAMES THE TOPIC in its first words, so a viewer knows within 2 seconds what this short is about (money, fitness, a person's story, a mistake, a secret...). Between two equal moments, the one that opens on a clear question or topic-naming line wins. Never open on 'haan', 'toh', 'achha', 'dekho', 'basically', 'and so', 'yeah', laughter or a half-finished line. hook_score is low (under 50) when the first sentence does not make the topic clear on its own.\n\n");
        // Podcast focus adds the question-led, big-topic and context rules; every other focus gets
        // the free-pick rules instead. The length rule and the score hint below branch on the same
        // test.
        if (clipFocus == 1) {
            prompt.append("QUESTION-LED CLIPS (PODCAST - rank these highest when the video has them): in podcasts and interviews the most-watched shorts start with a clear, interesting QUESTION that many people want answered (personal, surprising, controversial, about famous people, money, success, relationships, health, or 'what would you do / is it true that / why did you...') followed by an interesting ANSWER. For such a clip: start_line = the line where the QUESTION BEGINS (the asker's first word, even if the host asks it), never the answer; end_line = the line where the answer's payoff ends (the point, punchline, reveal or lesson). The question must be understandable on its own; if it says 'that/woh/yeh' for something not named in it, start a line earlier where it is named, or skip it. Set type = \"qa\" and question_line = the question's first line. A good question with a boring or unfinished answer is NOT a good clip.\n");
            prompt.append("AVOID small side-topics picked from the middle of a conversation: viewers skip them. Every clip must be about ONE topic that is clear from its first 3-5 seconds to someone who has never seen this video.\n");
            prompt.append("BIG TOPICS AND FULL STORIES (v19, most important for podcasts): pick the BIGGEST topics of this podcast - a complete story (setup -> what happened -> how it ended), a big question with its full answer, a strong opinion with its reasons, a confession or reveal with its backstory. Start at the STORY'S START (the question, or the first line that sets the story up) and end where the STORY ENDS (the result, the punchline, the lesson). A podcast short is normally 45-90 seconds; a 15-30 second fragment of a bigger story is a bad clip. CONTEXT: if a great moment needs something said earlier, move start_line BACK to where that setup begins (as long as the clip stays within 90 s) instead of starting late. needs_context = true only if even that is impossible (such clips are dropped).\n\n");
        } else {
            prompt.append("PICK FREELY (not a podcast): find the strongest self-contained moments of THIS video: the best story, joke, reaction, lesson, reveal, tip, scene or peak, whatever fits this genre. A moment that opens with a clear question (or a line that names its topic) and then answers it is preferred over an equal one that does not, but never pick a weaker moment just because it has a question. type = story | opinion | fact | funny | other (use qa only if the moment truly is a question and its answer); question_line = -1 unless it starts with a question. Every clip must be about ONE thing that is clear from its first 3-5 seconds to someone who has never seen this video. needs_context = true if a viewer would need anything said before the clip to follow it (such clips are usually dropped).\n\n");
        }
        prompt.append("ENDING (very important): a short ends where its topic, answer or story is COMPLETE, never in the middle of a sentence or a thought, and never early: if the story is still going, the clip is not finished. If it is finished within 90 seconds of the clip's start, end_line = the line with the sentence that concludes it (the final point, punchline, reveal, lesson or emotional peak), even if that makes the clip 60-90 seconds long. If the topic runs longer than 90 seconds, prefer a start closer to its most important part so the ending fits; otherwise end at the LAST sentence before the 90-second mark where a point is fully made (a natural mini-conclusion), not at the 90-second mark. Never end on a half sentence, a 'but...', 'aur phir...', 'and then...', a list that is still going, a question without its answer, or right before the payoff. end_text = the exact LAST sentence of the clip as spoken (max 15 words, copied from the transcript); end_reason = why the thought is complete there (max 8 words); topic_complete = true if the whole topic is finished there, false if it was cut at 90 s.\n\n");
        prompt.append("GAALI / ABUSIVE WORDS: do not pick clips that contain gaali, abusive or swear words (Hindi, Hinglish or English). Pick such a clip ONLY if it is clearly the single most viral moment of the whole video; then set has_profanity = true.\n\n");

        prompt.append("WHAT GOES VIRAL (judge like a viewer scrolling Shorts): (1) a HOOK in the first 3 seconds that stops the scroll; ")
                .append("(2) a real PEAK: strong emotion, a controversial or bold opinion, something genuinely funny, ")
                .append("a shocking fact or confession, or a sharp insight people would save or share; ")
                .append("(3) a self-contained mini story: setup -> tension -> payoff, about ONE topic; ")
                .append("(4) a quotable line or reveal near the end. Prefer things most people already care about ")
                .append("(famous people and brands, money, success/failure, relationships, health, controversies, ")
                .append("common problems) over niche details. Skip greetings, sponsor reads, intros/outros and housekeeping talk.\n");
        prompt.append("VARIETY: every clip must be about a DIFFERENT topic or story; never return two clips about the same thing or overlapping in time.\n\n");

        prompt.append("OTHER RULES:\n")
                .append("- Standalone: the clip makes complete sense on its own, one topic, starting where the topic starts.\n")
                .append("- Payoff: it ends right after the answer, punchline, lesson or emotional peak, on a complete sentence. Never end mid-sentence.\n")
                .append("- Length: ");
        if (clipFocus == 1) {
            prompt.append("45-90 seconds (most clips 50-80 s): the whole story or answer, from its start to its end. Shorter than 40 s ONLY if the complete story really is that short (then topic_complete = true). Never longer than 90 s.");
        } else {
            prompt.append("45-90 seconds when the moment carries it (a full story, scene or explanation); 25-45 s for a single quick peak (a clutch play, one joke, one reveal) that is complete on its own. Never longer than 90 s.");
        }
        prompt.append(" Clips must not overlap.\n\n");

        prompt.append("SCORE each clip honestly, 0-100 each (be strict; most clips are 50-85; a clip with a weak first line or an unfinished ending is below 60):\n")
                .append("hook_score = how strong and clear the first line is; standalone_score = makes sense with no context; ")
                .append("value_score = emotion, curiosity, humour, shock or useful insight (the peak); ")
                .append("payoff_score = satisfying, complete ending.\n")
                .append("viral_score = your overall 0-100");
        if (clipFocus == 1) {
            prompt.append(" (a strong question + strong answer usually beats everything else)");
        }
        prompt.append(". Return the best first.\n\n");

        // Both line numbers and seconds are asked for so parseClips can fall back from one to the
        // other.
        prompt.append("For each clip: start_line/end_line = transcript line numbers of the first and last line; ")
                .append("start = start second of start_line, end = end second of end_line (copy from the transcript)");
        if (clipFocus == 1) {
            prompt.append(" - CHECK: end - start must be 45-90 for a podcast story (under 40 only when the whole story is that short; if your pick is shorter, extend end_line to where the story really ends)");
        }
        prompt.append("; hook_text = the exact first sentence as spoken (max 15 words, a clean complete sentence); ")
                .append("end_text, end_reason, topic_complete (see ENDING); ")
                .append("title = catchy 3-7 word title in the video's language; reason = why it works, max 8 words; ");
        prompt.append("type = qa | story | opinion | fact | funny | other; ");
        prompt.append("question_line = line number where the question starts, or -1 if the clip does not start with a question; ");
        prompt.append("needs_context = true/false; ");
        prompt.append("has_profanity = true if the clip contains any gaali / abusive / swear word; ");
        prompt.append("video_is_podcast = the same value for every clip: true if the WHOLE video is a podcast, interview, talk show or a sit-down conversation between a host and guest(s) (questions and answers, 2+ people talking), false for vlogs, challenges (MrBeast style), gaming, movies/series, songs, news reports, tutorials or one person talking to the camera.\n");
        prompt.append("Return ONLY a JSON array.\n\nTRANSCRIPT (line number, [start-end seconds], text):\n").append(transcriptText);
        // Temperature 0.3 with a 15-second grace before the backup worker; PromptTask, built from
        // the video duration and transcript, is passed as the acceptance predicate.
        String raw = askModelsRacing(prompt.toString(), 0.3d, 15000L, new PromptTask(videoDuration, transcript));
        ArrayList<ClipSuggestion> clips = parseClips(raw, videoDuration, transcript);
        if (clips.isEmpty()) {
            throw new AiClient.ApiException("No strong moments found in this video");
        }
        return clips;
    }

    /**
     * Runs the model list on one worker. If it has not answered within graceMs, or fails,
     * a second worker starts on the same list rotated by one model. The first answer wins
     * and the remaining calls are cancelled.
     */
    @SneakyThrows
    public final String askModelsRacing(String prompt, double temperature, long graceMs, Predicate acceptable) {
        // pickModels reports a rejected API key as a RuntimeException; it becomes an ApiException
        // here so callers see one error type.
        ArrayList<String> models;
        try {
            models = pickModels();
        } catch (RuntimeException exception) {
            throw new AiClient.ApiException(exception.getMessage());
        }
        // The backup order is the main list rotated by one: [a, b, c] gives [b, c, a]. With a
        // single model the backup list is empty and no second worker is ever started.
        ArrayList<String> backup = new ArrayList<String>();
        if (models.size() > 1) {
            backup.addAll(models.subList(1, models.size()));
            backup.add(models.get(0)); // the first model goes last in the backup order
        }
        // Both workers share raceDone and activeCalls; setting raceDone in finally makes the
        // losing worker stop before its next attempt, and every call still in activeCalls is
        // cancelled.
        AtomicBoolean raceDone = new AtomicBoolean();
        Set<HttpCall> activeCalls = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(2, new WorkerThreadFactory(0));
        ExecutorCompletionService<String> race = new ExecutorCompletionService<String>(pool);
        AskTask firstRun = new AskTask(this, models, prompt, temperature, raceDone, activeCalls, acceptable, 0);
        AskTask backupRun = new AskTask(this, backup, prompt, temperature, raceDone, activeCalls, acceptable, 1);
        Exception lastError = null;
        // Counts submitted tasks that have not finished; the loop ends only when both have failed,
        // or when the first fails and there is no backup.
        int running = 0;
        try {
            race.submit(firstRun);
            running++;
            boolean hedged = backup.isEmpty();
            long graceEndsAt = System.currentTimeMillis() + graceMs;
            while (running > 0) {
                cancelToken.throwIfCancelled();
                // Polls at most every 400 ms so cancellation is noticed promptly; before the grace
                // ends, the wait shrinks to the time left. Example with a 15,000 ms grace: 14,800
                // ms in, the poll waits 200 ms, then the backup is submitted.
                Future<String> finished = race.poll(
                        hedged ? 400 : Math.max(1, Math.min(400, graceEndsAt - System.currentTimeMillis())),
                        TimeUnit.MILLISECONDS);
                if (finished == null) {
                    if (!hedged && System.currentTimeMillis() >= graceEndsAt) {
                        hedged = true;
                        running++;
                        AppLog.addEntry("AI is taking long, asking " + backup.get(0) + " in parallel", false);
                        race.submit(backupRun);
                    }
                    continue;
                }
                running--;
                try {
                    // The first task to finish successfully wins and its text is returned at once;
                    // finally then stops the other worker.
                    return finished.get();
                } catch (ExecutionException exception) {
                    Throwable cause = exception.getCause();
                    if (cause instanceof CancelToken.Cancelled) {
                        throw (CancelToken.Cancelled) cause;
                    }
                    // Errors mentioning "API key" or "country" end the race at once, since the
                    // other worker uses the same key.
                    if (cause instanceof AiClient.ApiException && cause.getMessage() != null
                            && (cause.getMessage().contains("API key") || cause.getMessage().contains("country"))) {
                        throw (AiClient.ApiException) cause;
                    }
                    // Stopped comes from a worker that ended because the race was over, so it is
                    // not kept as the error to report.
                    if (!(cause instanceof AiClient.Stopped)) {
                        lastError = cause instanceof Exception ? (Exception) cause : new Exception(cause);
                    }
                    // A failure before the grace ends starts the backup immediately instead of
                    // waiting out the grace.
                    if (!hedged) {
                        hedged = true; // start the backup run right away
                        running++;
                        race.submit(backupRun);
                    }
                }
            }
        } finally {
            raceDone.set(true);
            for (HttpCall call : activeCalls) {
                try {
                    call.cancel();
                } catch (Exception ignored) {
                }
            }
            pool.shutdownNow();
        }
        // With both workers failed, an ApiException is rethrown unchanged, keeping its user-facing
        // text; anything else is wrapped.
        if (lastError instanceof AiClient.ApiException) {
            throw (AiClient.ApiException) lastError;
        }
        throw new AiClient.ApiException("AI scoring failed: " + (lastError == null ? "no answer" : lastError.getMessage()));
    }

    /**
     * Serves the translation and script-conversion prompts with the lowest thinking settings and
     * temperature 0.1. The flag is instance-wide, so other requests running on this instance at
     * the same time also use minimal thinking.
     */
    public final String askModel(String prompt) {
        this.thinkingMinimal = true;
        try {
            return this.askModelsRacing(prompt, 0.1d, 15000L, new StringMatchPredicate(1));
        } finally {
            this.thinkingMinimal = false;
        }
    }

    /**
     * Tries the given Gemini models in order, up to three attempts each. Daily limits,
     * server errors and missing models (404) park a model for a while; a rejected API key
     * ends the whole search.
     */
    @SneakyThrows
    public final String callGeminiModels(ArrayList<String> models, String prompt, double temperature,
                                         AtomicBoolean raceDone, Set<HttpCall> activeCalls) {
        // attempt advances only on paths that retry the same model (a thinking or schema
        // rejection, a wait on the last model, a network or parse error); every break moves to the
        // next model with lastError kept for the final message.
        Exception lastError = null;
        for (int modelIndex = 0; modelIndex < models.size(); modelIndex++) {
            String model = models.get(modelIndex);
            // Thinking settings go only to non-lite 2.5 Flash names and gemini-3 names:
            // "gemini-2.5-flash" gets a thinkingBudget, "gemini-2.5-flash-lite" and
            // "gemini-2.0-flash" get none.
            boolean useThinkingConfig = model.contains("2.5-flash") && !model.contains("lite") || model.startsWith("gemini-3");
            // Read once per model, so a schema dropped after a 400 comes back for the next model.
            JSONObject schema = this.responseSchema;
            int attempt = 0;
            while (attempt < 3) {
                this.cancelToken.throwIfCancelled();
                // Checked before each attempt so a worker that lost the race stops instead of
                // sending another request.
                if (raceDone.get()) {
                    throw new AiClient.Stopped();
                }
                JSONObject body = new JSONObject();
                JSONArray parts = new JSONArray()
                        .put(new JSONObject().put("text", prompt));
                String clipAudio = this.audioBase64;
                String clipMime = this.audioMimeType;
                if (clipAudio != null) {
                    parts.put(new JSONObject().put("inlineData",
                            new JSONObject().put("mimeType", clipMime).put("data", clipAudio)));
                }
                body.put("contents", new JSONArray().put(new JSONObject().put("parts", parts)));
                // Each listed harm category is set to BLOCK_NONE, so talk on sensitive topics is
                // less likely to come back as an empty candidate list.
                JSONArray safety = new JSONArray();
                for (String category : new String[]{"HARM_CATEGORY_HARASSMENT", "HARM_CATEGORY_HATE_SPEECH",
                        "HARM_CATEGORY_SEXUALLY_EXPLICIT", "HARM_CATEGORY_DANGEROUS_CONTENT"}) {
                    safety.put(new JSONObject().put("category", category).put("threshold", "BLOCK_NONE"));
                }
                body.put("safetySettings", safety);
                JSONObject generationConfig = new JSONObject().put("temperature", temperature);
                // JSON output is requested on every call, with or without a schema.
                generationConfig.put("responseMimeType", "application/json");
                if (schema != null) {
                    generationConfig.put("responseSchema", schema);
                }
                if (useThinkingConfig) {
                    if (model.startsWith("gemini-3")) {
                        generationConfig.put("thinkingConfig", new JSONObject()
                                .put("thinkingLevel", this.thinkingMinimal ? "minimal" : "low"));
                    } else {
                        generationConfig.put("thinkingConfig", new JSONObject()
                                .put("thinkingBudget", this.thinkingMinimal ? 0 : 1024));
                    }
                }
                if (this.jsonMode) {
                    generationConfig.put("maxOutputTokens", 32768);
                }
                body.put("generationConfig", generationConfig);
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.url("https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent");
                // The key is read from settings for each request, so a key updated in Settings is
                // used from the next attempt.
                requestBuilder.header("x-goog-api-key", CaptionSupport.getGeminiKey(context));
                requestBuilder.method("POST", HeaderUtils.createBody(body.toString(), ContentTypes.parse("application/json")));
                HttpCall call = ClientFactory.client().newCall(requestBuilder.build());
                // The timeout covers the whole call: 120 seconds in jsonMode, otherwise 40.
                call.timeout.timeout(this.jsonMode ? 120L : 40L, TimeUnit.SECONDS);
                long startedAt = System.currentTimeMillis();
                // Registered so askModelsRacing can cancel the call once another worker wins;
                // removed in finally whatever the outcome.
                if (activeCalls != null) {
                    activeCalls.add(call);
                }
                try (HttpResponse response = call.execute()) {
                    HttpBody responseBody = response.body;
                    String responseText = responseBody != null ? responseBody.string() : "";
                    CaptionStyles.Companion.recordModelStatus(response.code, context, model);
                    double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
                    AppLog.addEntry(String.format(Locale.US,
                            "AI %s \u2192 HTTP %d in %.1f s (%d KB prompt)",
                            model, response.code, seconds, prompt.length() / 1024), false);
                    // On success the answer is the first candidate's parts joined, skipping parts
                    // flagged as thought. A missing candidate or an empty answer throws
                    // ApiException, which the catch below records before moving to the next model;
                    // an unparsable body goes to the generic catch and is retried on the same
                    // model.
                    if (response.isSuccessful()) {
                        JSONObject envelope = new JSONObject(responseText);
                        JSONArray candidates = envelope.optJSONArray("candidates");
                        if (candidates == null || candidates.length() == 0) {
                            throw new AiClient.ApiException(
                                    "Gemini returned no answer (blocked or empty)");
                        }
                        JSONObject content = candidates.getJSONObject(0).optJSONObject("content");
                        JSONArray responseParts = content == null ? null : content.optJSONArray("parts");
                        StringBuilder answer = new StringBuilder();
                        if (responseParts != null) {
                            for (int i = 0; i < responseParts.length(); i++) {
                                JSONObject part = responseParts.getJSONObject(i);
                                if (!part.optBoolean("thought", false)) {
                                    answer.append(part.optString("text", ""));
                                }
                            }
                        }
                        if (answer.length() == 0) {
                            throw new AiClient.ApiException("Gemini returned an empty answer");
                        }
                        // Logged only when a model after the first answered, so the log shows
                        // fallbacks.
                        if (modelIndex > 0) {
                            AppLog.addEntry("AI answered with " + model, false);
                        }
                        return answer.toString();
                    }
                    int code = response.code;
                    String apiMessage = extractApiErrorMessage(responseText);
                    lastError = new AiClient.ApiException(
                            "Gemini " + code + (apiMessage.isEmpty() ? "" : ": " + apiMessage));
                    // These exceptions are thrown inside the try, so the ApiException catch below
                    // sees them: only messages containing "API key" escape and end the search,
                    // while the region message is recorded and the next model is tried.
                    if (apiMessage.toLowerCase(Locale.US).contains("location is not supported")
                            || apiMessage.toLowerCase(Locale.US).contains("not available in your country")) {
                        throw new AiClient.ApiException("Gemini isn't available in your region. Use a key from a supported region (or a VPN) and retry.");
                    }
                    // Status 401 or 403, or a 400 mentioning an API key, counts as a rejected key.
                    if ((code == 400 && apiMessage.toLowerCase(Locale.US).contains("api key"))
                            || code == 401 || code == 403) {
                        throw new AiClient.ApiException(
                                "Gemini rejected your API key: " + apiMessage + ". Update it in Settings.");
                    }
                    // The branches are tried in order and the first match decides: a 400 about
                    // thinking or about the schema retries this model without that setting.
                    if (code == 400 && useThinkingConfig
                            && apiMessage.toLowerCase(Locale.US).contains("think")) {
                        useThinkingConfig = false; // retry this model without the thinking settings
                    } else if (code == 400 && schema != null
                            && apiMessage.toLowerCase(Locale.US).contains("schema")) {
                        // Retry this model in plain JSON mode without the schema.
                        schema = null;
                    } else if (code == 429 && (apiMessage.contains("per day")
                            || apiMessage.contains("PerDay") || apiMessage.toLowerCase(Locale.US).contains("daily"))) {
                        // Daily quota: the model is parked for the delay named in the message plus
                        // one minute, or six hours when none is given. Example: "retry in 3h12m"
                        // gives 11,580,000 ms, logged as 3 h 13 min.
                        long coolDownMs = parseRetryDelay(apiMessage);
                        parkModel(model, coolDownMs);
                        Matcher namedModel = Pattern
                                .compile("model:\\s*([a-z0-9.\\-]+)")
                                .matcher(apiMessage);
                        // A model named in the message after "model:" is parked too, once trailing
                        // dots and hyphens are stripped; the pattern takes lowercase letters,
                        // digits, dots and hyphens only.
                        String cooledModel = namedModel.find() ? namedModel.group(1).replaceAll("[.\\-]+$", "") : null;
                        if (cooledModel != null && !cooledModel.equals(model)) {
                            parkModel(cooledModel, coolDownMs); // the model named in the message is parked too
                        }
                        AppLog.addEntry("AI " + model + ": free daily limit used up, skipping it for "
                                + (coolDownMs / 3600000L) + " h " + (coolDownMs / 60000L % 60L) + " min", false);
                        break;
                    } else if (code == 429 && modelIndex < models.size() - 1) {
                        // Other 429s on any model but the last move on without parking, so the
                        // model is tried again on the next request.
                        break; // move on to the next model
                    } else if ((code == 429 || code >= 500) && modelIndex < models.size() - 1) {
                        // Reached only by 5xx on a model that is not the last, since 429s there
                        // took the branch above.
                        parkModel(model, 120000L); // park it for two minutes
                        break;
                    } else if ((code == 429 || code >= 500) && attempt < 2) {
                        // On the last model, 429 and 5xx are retried within three attempts: waits
                        // of 2.5 s then 5 s, or the Retry-After seconds plus 0.5 s, at most 20 s.
                        // Example: Retry-After "7" waits 7.5 s; "30" is capped at 20 s. A header
                        // that is not a plain number keeps the default.
                        long waitMs = (attempt + 1) * 2500L;
                        try {
                            String headerDelay = response.headers.get("retry-after");
                            if (headerDelay != null) {
                                waitMs = (long) (Double.parseDouble(headerDelay) * 1000) + 500;
                            }
                        } catch (Exception ignored) {
                        }
                        sleepCancellable(Math.min(20000, waitMs));
                    } else if (code == 404) {
                        // A 404 parks the model for a week, keeping it out of pickModels'
                        // selection until then.
                        parkModel(model, 604800000L); // unavailable for a week
                        break; // try the next model
                    } else {
                        break; // no point retrying this model
                    }
                    attempt++;
                } catch (CancelToken.Cancelled cancelled) {
                    throw cancelled;
                } catch (AiClient.ApiException exception) {
                    // A key rejection escapes to askModelsRacing, which ends the whole race; any
                    // other ApiException moves to the next model.
                    if (exception.getMessage() != null && exception.getMessage().contains("API key")) {
                        throw exception;
                    }
                    lastError = exception;
                    break;
                } catch (Exception exception) {
                    // Network and parsing failures retry the same model after 1.5 s, then 3 s,
                    // unless the race is already over.
                    lastError = exception;
                    if (raceDone.get()) {
                        throw new AiClient.Stopped();
                    }
                    sleepCancellable((attempt + 1) * 1500L);
                    attempt++;
                } finally {
                    if (activeCalls != null) {
                        activeCalls.remove(call);
                    }
                }
            }
            // A worker that lost the race stops here without logging the model as unavailable.
            if (raceDone.get()) {
                throw new AiClient.Stopped();
            }
            AppLog.addEntry("AI model " + model + " unavailable ("
                    + (lastError == null ? "?" : lastError.getMessage()) + ")", false);
        }
        String lastMessage = lastError == null ? "no model available" : lastError.getMessage();
        // The most recent failure decides the message; one carrying "429" becomes the free-limit
        // hint.
        if (lastMessage != null && lastMessage.contains("429")) {
            throw new AiClient.ApiException("Gemini's free limit is used up for now. Wait a minute and tap Retry.");
        }
        throw new AiClient.ApiException("AI scoring failed: " + lastMessage);
    }

    /**
     * Downloads the key's generateContent-capable Flash models, best first.
     */
    public final String fetchModelList() throws AiClient.ApiException, IOException {
        // Uses ClientFactory.listingClient rather than the request client. 400, 401 and 403 are
        // reported with "API key" in the message so pickModels can rethrow them; other failures
        // give "HTTP code". A listing with no usable Flash models returns null and leaves the
        // cache as it was; otherwise the ranked names are stored comma-joined with the current
        // time and returned.
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url("https://generativelanguage.googleapis.com/v1beta/models?pageSize=200");
        requestBuilder.header("x-goog-api-key", CaptionSupport.getGeminiKey(context));
        requestBuilder.method("GET", null);
        try (HttpResponse response = ClientFactory.listingClient().newCall(requestBuilder.build()).execute()) {
            int code = response.code;
            HttpBody responseBody = response.body;
            String body = responseBody != null ? responseBody.string() : "";
            if (!response.isSuccessful()) {
                if (code == 400 || code == 401 || code == 403) {
                    throw new AiClient.ApiException("Gemini rejected your API key: "
                            + extractApiErrorMessage(body) + ". Update it in Settings.");
                }
                throw new AiClient.ApiException("HTTP " + code);
            }
            ArrayList<String> ranked = filterFlashModels(body);
            if (ranked.isEmpty()) {
                return null;
            }
            String cached = TextUtils.join(",", ranked);
            CaptionSupport.getAppPrefs(context).edit().putString("gemini_models_v4", cached)
                    .putLong("gemini_models_v4_at", System.currentTimeMillis()).apply();
            AppLog.addEntry("AI model: " + ranked.get(0), false);
            return cached;
        }
    }

    /**
     * Keeps the Flash models that support generateContent, without preview, experimental
     * or special-purpose variants, and sorts them.
     */
    public static ArrayList<String> filterFlashModels(String modelsBody) {
        // "models/" prefixes are stripped. A name survives only if it supports generateContent,
        // starts with "gemini", contains "flash" and contains none of the listed words; "exp" also
        // matches any longer word containing it, and names ending in a hyphen and three digits,
        // such as "-001", are dropped. A body that fails to parse keeps whatever was collected
        // before the failure; the result is sorted with IndexComparator(1).
        ArrayList<String> ranked = new ArrayList<String>();
        try {
            JSONArray models = new JSONObject(modelsBody).optJSONArray("models");
            if (models != null) {
                for (int i = 0; i < models.length(); i++) {
                    JSONObject item = models.getJSONObject(i);
                    String name = item.optString("name", "").replace("models/", "");
                    JSONArray methods = item.optJSONArray("supportedGenerationMethods");
                    boolean supportsGenerate = false;
                    if (methods != null) {
                        for (int m = 0; m < methods.length(); m++) {
                            if ("generateContent".equals(methods.optString(m))) {
                                supportsGenerate = true;
                            }
                        }
                    }
                    String lower = name.toLowerCase(Locale.US);
                    if (!supportsGenerate || !lower.startsWith("gemini") || !lower.contains("flash")
                            || lower.contains("preview") || lower.contains("exp")
                            || lower.contains("embedding") || lower.contains("image")
                            || lower.contains("tts") || lower.contains("live")
                            || lower.contains("audio") || lower.contains("thinking")
                            || lower.contains("8b") || lower.matches(".*-\\d{3}$")) {
                        continue;
                    }
                    ranked.add(name);
                }
            }
        } catch (Exception ignored) {
        }
        Collections.sort(ranked, new IndexComparator(1));
        return ranked;
    }

    /**
     * Builds the ordered model list: up to 2 "-lite" models first, then up to 3 full
     * models, then the rest up to 6. Models parked by a recent failure are left out.
     */
    public final ArrayList<String> pickModels() {
        // The cached list is refreshed when absent or older than 86,400,000 ms (24 hours), its
        // timestamp read from the "AppConfig" preferences. A rejected key is rethrown as a
        // RuntimeException, which askModelsRacing turns back into an ApiException; other fetch
        // failures are logged and the old cache or the fallback list is used.
        android.content.SharedPreferences prefs = CaptionSupport.getAppPrefs(context);
        ArrayList<String> picked = new ArrayList<String>();
        String cached = prefs.getString("gemini_models_v4", null);
        long cachedAt = context.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getLong("gemini_models_v4_at", 0);
        if (cached == null || System.currentTimeMillis() - cachedAt > 86400000L) {
            try {
                String fresh = fetchModelList();
                if (fresh != null) {
                    cached = fresh;
                }
            } catch (AiClient.ApiException exception) {
                if (exception.getMessage() != null && exception.getMessage().contains("API key")) {
                    throw new RuntimeException(exception.getMessage());
                }
            } catch (Exception exception) {
                AppLog.addEntry("Model list unavailable (" + exception.getMessage() + "), using defaults", false);
            }
        }
        ArrayList<String> ranked = new ArrayList<String>();
        // Names are split on commas, with empty and duplicate names dropped in first-seen order.
        if (cached != null && !cached.isEmpty()) {
            for (String model : cached.split(",")) {
                if (!model.isEmpty() && !ranked.contains(model)) {
                    ranked.add(model);
                }
            }
        }
        if (ranked.isEmpty()) {
            for (int i = 0; i < 6; i++) {
                ranked.add(FALLBACK_MODELS[i]);
            }
        }
        // A model counts as parked while its stored "gemini_bench_" time lies in the future.
        Set<String> unavailable = new HashSet<String>();
        for (String model : ranked) {
            if (context.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getLong("gemini_bench_" + model, 0) > System.currentTimeMillis()) {
                unavailable.add(model);
            }
        }
        // Example with ranked [a-lite, b-lite, c-lite, d, e, f, g] and nothing parked: the lite
        // pass takes a-lite and b-lite, the full pass d, e and f, and the fill pass c-lite as
        // sixth; g is left out.
        int cheapPicked = 0;
        for (String model : ranked) {
            if (!unavailable.contains(model) && model.contains("lite") && cheapPicked < 2) {
                picked.add(model);
                cheapPicked++;
            }
        }
        int fullPicked = 0;
        for (String model : ranked) {
            if (!unavailable.contains(model) && !model.contains("lite") && fullPicked < 3) {
                picked.add(model);
                fullPicked++;
            }
        }
        for (String model : ranked) {
            if (!picked.contains(model) && !unavailable.contains(model) && picked.size() < 6) {
                picked.add(model);
            }
        }
        if (picked.isEmpty()) {
            // Every model is parked: use the first two anyway.
            for (String model : ranked) {
                if (picked.size() < 2) {
                    picked.add(model);
                }
            }
        }
        return picked;
    }

    /**
     * Stores the time until which the model stays out of pickModels' selection; a later call
     * overwrites it, so parking again replaces an earlier cool-down even if that one was longer.
     */
    public final void parkModel(String model, long coolDownMs) {
        CaptionSupport.getAppPrefs(context).edit().putLong("gemini_bench_" + model, System.currentTimeMillis() + coolDownMs).apply();
    }

    /**
     * Waits in 200 ms steps, checking cancellation each time, so a cancel ends the wait within
     * about 200 ms and the wait may overrun by up to one step. Interrupts are swallowed, so only
     * elapsed time or cancellation end it.
     */
    public final void sleepCancellable(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            this.cancelToken.throwIfCancelled();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final Transcript transcribeWithWhisper(File audio, String language, ProgressListener partSentToNetwork, double temperature)
            throws AiClient.ApiException {
        // Hindi tries the full large-v3 model first and falls back to turbo; every other language,
        // including an unknown one, starts with turbo.
        String[] models = "hi".equals(language)
                ? new String[]{"whisper-large-v3", "whisper-large-v3-turbo"}
                : new String[]{"whisper-large-v3-turbo", "whisper-large-v3"};
        return transcribeWithGroq(audio, language, partSentToNetwork, temperature, models, null);
    }

    public final ArrayList<String> translateLines(ArrayList<String> lines, String targetLanguageName) {
        try {
            // Sends all lines as one JSON array and expects one translation per item; the result
            // is used only if the count matches exactly, otherwise null. Any failure, including an
            // answer without brackets, where substring throws, is logged and gives null;
            // cancellation is rethrown.
            JSONArray source = new JSONArray();
            for (String line : lines) {
                source.put(line);
            }
            String prompt = "Translate each item of this JSON array of spoken sentences (from a video, in order) into natural, simple "
                    + targetLanguageName + " as subtitles. Keep names, numbers and the speaker's tone; keep each translation short. One translation per item: do not merge, split or skip items. Return ONLY a JSON array of strings with EXACTLY " + lines.size() + " items in the same order.\n" + source;
            String answer = askModel(prompt);
            int start = answer.indexOf('[');
            int end = answer.lastIndexOf(']');
            JSONArray translations = new JSONArray(answer.substring(start, end + 1));
            if (translations.length() != lines.size()) {
                AppLog.addEntry("Translation returned " + translations.length() + " of " + lines.size() + " lines", true);
                return null;
            }
            // A missing translation keeps the original line.
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < translations.length(); i++) {
                result.add(translations.optString(i, lines.get(i)));
            }
            return result;
        } catch (CancelToken.Cancelled cancelled) {
            throw cancelled;
        } catch (Exception exception) {
            AppLog.addEntry("Caption translation failed: " + exception.getMessage(), true);
            return null;
        }
    }

    // scriptMode "deva" writes Devanagari; anything else writes Roman Hinglish.
    // Returns one converted word per input word, in order, or null on failure.
    public final ArrayList<String> convertScript(ArrayList<String> words, String scriptMode) {
        // Same array-in, array-out protocol as translateLines, through askModel's low temperature
        // and minimal thinking, with fixed examples of the target spelling in the prompt. A count
        // mismatch or any failure gives null, telling the caller no conversion is available.
        try {
            JSONArray source = new JSONArray();
            for (String word : words) {
                source.put(word);
            }
            String instruction = "deva".equals(scriptMode)
                    ? "Write each item of this JSON array of spoken Hindi/Hinglish/Urdu words in Hindi Devanagari script (e.g. \"kya\"->\"\u0915\u094d\u092f\u093e\", \"hai\"->\"\u0939\u0948\", \"bhai\"->\"\u092d\u093e\u0908\", \"\u06a9\u06cc\u0627\"->\"\u0915\u094d\u092f\u093e\"). English words: write them in Devanagari as Hindi speakers do (\"video\"->\"\u0935\u0940\u0921\u093f\u092f\u094b\", \"phone\"->\"\u092b\u093c\u094b\u0928\"). Keep punctuation and numbers. "
                    : "Transliterate each item of this JSON array of Hindi/Urdu words into casual Roman Hinglish as Indians type on WhatsApp (e.g. \"\u0915\u094d\u092f\u093e\"->\"kya\", \"\u0939\u0948\"->\"hai\", \"\u092d\u093e\u0908\"->\"bhai\", \"\u06a9\u06cc\u0627\"->\"kya\"). Keep English words, punctuation and numbers unchanged. ";
            String prompt = instruction
                    + "Do not translate, merge, split or skip items. Return ONLY a JSON array of strings with EXACTLY "
                    + words.size() + " items in the same order.\n" + source;
            String answer = askModel(prompt);
            int start = answer.indexOf('[');
            int end = answer.lastIndexOf(']');
            JSONArray converted = new JSONArray(answer.substring(start, end + 1));
            if (converted.length() != words.size()) {
                AppLog.addEntry("Caption conversion returned " + converted.length()
                        + " of " + words.size() + " words", true);
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < converted.length(); i++) {
                result.add(converted.optString(i, words.get(i)));
            }
            return result;
        } catch (CancelToken.Cancelled cancelled) {
            throw cancelled;
        } catch (Exception exception) {
            AppLog.addEntry("Caption script conversion failed, keeping original script: "
                    + exception.getMessage(), true);
            return null;
        }
    }

    @SneakyThrows
    public final String detectAudioLanguage(File audio) {
        String apiKey = CaptionSupport.getGroqKey(context);
        if (apiKey == null || apiKey.isEmpty()) return null;
        FormBuilder form = new FormBuilder(14);
        ArrayList<FormPart> parts = form.parts;
        form.setType(MultipartForm.FORM);
        ContentType contentType = ContentTypes.parse(audioMimeTypeOf(audio));
        parts.add(FormParts.create("file", audio.getName(), new UploadBody(1, contentType, audio)));
        form.addFormDataPart("model", "whisper-large-v3");
        form.addFormDataPart("temperature", "0");
        form.addFormDataPart("response_format", "verbose_json");
        if (parts.isEmpty()) {
            throw new IllegalStateException("Multipart body must have at least one part.");
        }
        MultipartForm requestBody = new MultipartForm(form.boundary, form.type, Lists.immutableCopy(parts));
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url("https://api.groq.com/openai/v1/audio/transcriptions");
        requestBuilder.header("Authorization", "Bearer " + apiKey);
        requestBuilder.method("POST", requestBody);
        try (HttpResponse response = ClientFactory.client().newCall(requestBuilder.build()).execute()) {
            HttpBody responseBody = response.body;
            String body = responseBody != null ? responseBody.string() : "";
            CaptionStyles.Companion.recordGroqResponse(context, response);
            if (response.isSuccessful()) {
                return new JSONObject(body).optString("language", null);
            }
        }
        return null;
    }

    /**
     * Reads the whole file into memory and base64-encodes it, so the encoded copy is about a third
     * larger than the file. The type is always sent as audio/ogg, whatever the file extension.
     */
    public final Transcript transcribeWithGemini(File audio, String language, double videoDuration) throws AiClient.ApiException, IOException {
        byte[] audioBytes = Files.readAllBytes(audio.toPath());
        this.audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP);
        this.audioMimeType = "audio/ogg";
        JSONObject schema = null;
        try {
            // Rows {s, e, t}: start and end seconds as numbers and the text as a string, all
            // required.
            schema = new JSONObject()
                    .put("type", "ARRAY")
                    .put("items", new JSONObject()
                            .put("type", "OBJECT")
                            .put("properties", new JSONObject()
                                    .put("s", new JSONObject().put("type", "NUMBER"))
                                    .put("e", new JSONObject().put("type", "NUMBER"))
                                    .put("t", new JSONObject().put("type", "STRING")))
                            .put("required", new JSONArray().put("s").put("e").put("t"))
                            .put("propertyOrdering", new JSONArray().put("s").put("e").put("t")));
        } catch (Exception ignored) {
        }
        // All five request fields are set for this request and reset in finally, so later requests
        // on this instance go without audio, schema, JSON mode or minimal thinking even after a
        // failure.
        this.responseSchema = schema;
        this.jsonMode = true;
        this.thinkingMinimal = true;
        try {
            String extra = (language != null && !language.isEmpty())
                    ? " The speech is mostly in language code '" + language + "'." : "";
            String prompt = "Transcribe this " + Math.round(videoDuration)
                    + "-second audio exactly, word for word, in the language spoken (Hindi in Devanagari script, English in English)."
                    + extra
                    + " Return ONLY a JSON array of segments {\"s\": start seconds, \"e\": end seconds, \"t\": \"text\"} measured from the start of this audio, one segment per sentence (max ~10 s each), in time order, covering all speech to the end. Skip music and silence. No other keys.";
            // Temperature 0 and a 45-second grace before the backup worker, longer than the 15
            // seconds used for text prompts.
            String raw = askModelsRacing(prompt, 0.0d, 45000L, new StringMatchPredicate(2));
            Transcript transcript = Transcript.parseSegments(raw, language, videoDuration);
            if (transcript.segments.isEmpty()) {
                throw new AiClient.ApiException("Gemini returned an empty transcript");
            }
            // With no language found, the script of the words decides: "hi" when the first count
            // is more than half of the three counts together, "" otherwise. Example: 60, 30 and 10
            // give 60 > 50, so "hi".
            if (transcript.language.isEmpty()) {
                int[] scripts = CaptionSupport.countScriptChars(transcript.words);
                int devanagari = scripts[0];
                int latin = scripts[1];
                int arabic = scripts[2];
                int total = devanagari + latin + arabic;
                transcript.language = !(total > 0 && devanagari > total * 0.5) ? "" : "hi";
            }
            AppLog.addEntry(String.format(Locale.US, "Transcript via Gemini: %d lines, up to %.0f s of %.0f s%s", transcript.segments.size(), transcript.getDuration(), videoDuration, transcript.truncated ? " (answer was cut off: complete lines kept)" : ""), false);
            return transcript;
        } finally {
            this.audioBase64 = null;
            this.audioMimeType = null;
            this.responseSchema = null;
            this.jsonMode = false;
            this.thinkingMinimal = false;
        }
    }

    /**
     * Sends the audio to Groq's Whisper endpoint, trying each model up to three times.
     * Rate limits and server errors wait before the next attempt; key, billing, region
     * and size problems end the transcription at once.
     */
    @SneakyThrows
    public final Transcript transcribeWithGroq(File audio, String language, LongConsumer partSentToNetwork,
                                               double temperature, String[] models, String prompt) {
        // The form is built anew for each attempt and asks for segment and word timestamps; a
        // progress listener wraps the file part when given. A temperature above 0 is sent with one
        // decimal (0.25 as "0.3"), otherwise "0". Language and prompt are sent only when
        // non-empty.
        String key = CaptionSupport.getGroqKey(context);
        Exception lastError = null;
        for (int modelIndex = 0; modelIndex < models.length; modelIndex++) {
            int attempt = 0;
            while (attempt < 3) {
                this.cancelToken.throwIfCancelled();
                FormBuilder form = new FormBuilder(14);
                form.setType(MultipartForm.FORM);
                ContentType contentType = ContentTypes.parse(audioMimeTypeOf(audio));
                UploadBody fileBody = new UploadBody(1, contentType, audio);
                if (partSentToNetwork != null) {
                    fileBody = new UploadBody(0, fileBody, partSentToNetwork);
                }
                form.parts.add(FormParts.create("file", audio.getName(), fileBody));
                form.addFormDataPart("model", models[modelIndex]);
                form.addFormDataPart("temperature", temperature > 0 ? String.format(Locale.US, "%.1f", temperature) : "0");
                form.addFormDataPart("response_format", "verbose_json");
                form.addFormDataPart("timestamp_granularities[]", "segment");
                form.addFormDataPart("timestamp_granularities[]", "word");
                if (language != null && !language.isEmpty()) {
                    form.addFormDataPart("language", language);
                }
                if (prompt != null && !prompt.isEmpty()) {
                    form.addFormDataPart("prompt", prompt);
                }
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.url("https://api.groq.com/openai/v1/audio/transcriptions");
                requestBuilder.header("Authorization", "Bearer " + key);
                ArrayList<FormPart> parts = form.parts;
                if (parts.isEmpty()) {
                    throw new IllegalStateException("Multipart body must have at least one part.");
                }
                requestBuilder.method("POST", new MultipartForm(form.boundary, form.type, Lists.immutableCopy(parts)));
                try (HttpResponse response = ClientFactory.client().newCall(requestBuilder.build()).execute()) {
                    HttpBody body = response.body;
                    String responseText = body != null ? body.string() : "";
                    CaptionStyles.Companion.recordGroqResponse(this.context, response);
                    if (response.isSuccessful()) {
                        Transcript transcript = Transcript.fromJson(responseText);
                        AppLog.addEntry("Transcript: " + transcript.segments.size() + " lines, " + transcript.words.size() + " timed words (" + models[modelIndex] + ", " + transcript.language + ")", false);
                        return transcript;
                    }
                    int status = response.code;
                    String apiMessage = extractApiErrorMessage(responseText);
                    Locale locale = Locale.US;
                    String lowerErrorText = apiMessage.toLowerCase(locale);
                    // A billing block, a 403 mentioning region, country, location or availability,
                    // any other 401 or 403, and a 413 each end the transcription at once; the
                    // checks run in this order.
                    if (lowerErrorText.contains("delinquent") || lowerErrorText.contains("overdue payment")) {
                        throw new AiClient.ApiException("Groq has blocked this key's account (billing). Create a new free key at console.groq.com and update it in Settings.");
                    }
                    if (status == 403 && (lowerErrorText.contains("region") || lowerErrorText.contains("country") || lowerErrorText.contains("location") || lowerErrorText.contains("not available"))) {
                        throw new AiClient.ApiException("Groq isn't available on this network. Try another network (or a VPN) and retry.");
                    }
                    if (status == 401 || status == 403) {
                        throw new AiClient.ApiException("Groq rejected your API key (" + status + "). Update it in Settings.");
                    }
                    if (status == 413) {
                        throw new AiClient.TooLargeException("Audio part too large for Groq (" + String.format(locale, "%.1f", (audio.length() / 1048576.0d)) + " MB)" + (apiMessage.isEmpty() ? "" : ": " + apiMessage));
                    }
                    lastError = new AiClient.ApiException("Groq " + status + (apiMessage.isEmpty() ? "" : ": " + apiMessage));
                    // Other 4xx statuses move to the next model; 429 and 5xx retry the same model.
                    if (status != 429 && status < 500) {
                        break;
                    }
                    // The wait is 4 s, 8 s, then 12 s by attempt, or the Retry-After seconds plus
                    // 0.5 s when that header parses.
                    long waitMs = (attempt + 1) * 4000L;
                    try {
                        String headerDelay = response.headers.get("retry-after");
                        if (headerDelay != null) {
                            waitMs = ((long) (Double.parseDouble(headerDelay) * 1000)) + 500;
                        }
                    } catch (Exception ignored) {
                    }
                    // Long 429 waits end the transcription instead: an audio limit with more than
                    // 10 s left throws GroqExhausted carrying the wait, and any 429 over 65 s
                    // throws ApiException. Example: Retry-After "120" on an audio limit gives
                    // 120,500 ms and "resets in about 2 min".
                    if (status == 429 && lowerErrorText.contains("audio") && waitMs > 10000) {
                        throw new AiClient.GroqExhausted("Groq's free audio limit for this hour is used up (resets in about " + Math.max(1, waitMs / 60000) + " min)", waitMs);
                    }
                    if (status == 429 && waitMs > 65000) {
                        String messageSuffix = lowerErrorText.contains("audio") ? " (audio minutes per hour)" : "";
                        throw new AiClient.ApiException("Groq's free limit for your key is used up" + messageSuffix + ". Try again in about " + Math.max(1, waitMs / 60000) + " min, or use a shorter video.");
                    }
                    AppLog.addEntry("Groq busy (" + status + "), waiting " + (waitMs / 1000) + "s\u2026", false);
                    // Shorter waits are slept, at most 30 seconds, then the same model is tried
                    // again.
                    sleepCancellable(Math.min(waitMs, 30000));
                } catch (CancelToken.Cancelled cancelled) {
                    throw cancelled;
                } catch (AiClient.ApiException error) {
                    // ApiExceptions thrown above escape at once rather than being retried.
                    throw error;
                } catch (Exception error) {
                    // An answer without speech is final: the caller treats such a part as empty.
                    if (error.getMessage() != null && error.getMessage().startsWith("No speech found")) throw error;
                    // An unresolved host is reported as a missing connection.
                    lastError = error instanceof UnknownHostException
                            ? new AiClient.ApiException("No internet connection. Check your network and retry.") : error;
                    // A cancel set during the request is reported as cancellation, and an
                    // interrupt or an interrupted read other than a socket timeout as Stopped;
                    // socket timeouts and other network errors are retried after 2.5 s, then 5 s.
                    if (this.cancelToken.cancelled) {
                        throw new CancelToken.Cancelled();
                    }
                    if (Thread.currentThread().isInterrupted() || (error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException))) {
                        throw new AiClient.Stopped();
                    }
                    String hint = attempt < 2 ? " \u2014 sending this part again" : "";
                    AppLog.addEntry("Groq network error: " + describeError(error) + hint, true);
                    sleepCancellable((attempt + 1) * 2500L);
                }
                attempt++;
            }
        }
        // Reached after every model used up its attempts or hit a non-retried status; the most
        // recent error supplies the message.
        throw new AiClient.ApiException("Transcription failed: " + (lastError == null ? "unknown" : lastError.getMessage()));
    }

}
