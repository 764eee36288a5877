/*
 * Gets one audio part, either the single input file or the result of that part's future, stores it
 * back into the shared chunks array, and transcribes it. While the pipeline's Gemini mode is
 * active and a valid Gemini key is set, it uses Gemini; otherwise it uses Whisper, retrying Hindi
 * once and splitting on silence when needed. A part refused as too large is compressed and sent
 * through Groq. Groq exhaustion switches to Gemini or, without a key, waits and retries. A failure
 * whose message starts with "No speech found" yields null. Tasks share the arrays and counters
 * passed in, and the finished-part count is raised under a lock on startSecs.
 */
package app.ui;

import com.draronia.shortsmaker.core.AiClient;
import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.ClipAiService;
import com.draronia.shortsmaker.core.TranscriptionPipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/** One part's transcription, run on a worker thread. */
public final class TranscribeChunkTask implements Callable<Object> {
    public final TranscriptionPipeline pipeline;
    /**
     * When true, the part is chunks[0] and chunkFutures is never read.
     */
    public final boolean single;
    public final File[] chunks;
    /**
     * Futures that each yield a part file, read at position idx.
     */
    public final ArrayList chunkFutures;
    public final int idx;
    public final double durationSec;
    public final String language;
    public final File tmpDir;
    /**
     * Also the lock that guards partPct; startSecs and endSecs, like nextSlotMs, attempts,
     * totalDone and maxBytes, are only passed to the progress listener here.
     */
    public final long[] startSecs;
    public final long[] endSecs;
    public final AtomicLong nextSlotMs;
    public final int[] attempts;
    public final int nChunks;
    public final AtomicLong totalDone;
    public final long maxBytes;
    /**
     * One-element count of finished parts shared between tasks; raised once per call, whether or
     * not a transcript came back.
     */
    public final int[] partPct;

    public TranscribeChunkTask(TranscriptionPipeline pipeline, boolean single, File[] chunks, ArrayList chunkFutures, int idx, double durationSec, String language, File tmpDir, long[] startSecs, long[] endSecs, AtomicLong nextSlotMs, int[] attempts, int nChunks, AtomicLong totalDone, long maxBytes, int[] partPct) {
        this.pipeline = pipeline;
        this.single = single;
        this.chunks = chunks;
        this.chunkFutures = chunkFutures;
        this.idx = idx;
        this.durationSec = durationSec;
        this.language = language;
        this.tmpDir = tmpDir;
        this.startSecs = startSecs;
        this.endSecs = endSecs;
        this.nextSlotMs = nextSlotMs;
        this.attempts = attempts;
        this.nChunks = nChunks;
        this.totalDone = totalDone;
        this.maxBytes = maxBytes;
        this.partPct = partPct;
    }

    @Override
    public final Object call() throws Exception {
        // Waits for this part's file when the input was split.
        final File part = single ? chunks[0] : (File) TranscriptionPipeline.awaitFuture((Future) chunkFutures.get(idx));
        chunks[idx] = part;
        // One listener serves every attempt for this part except the Hindi retry, which passes
        // null.
        PartProgressListener listener = new PartProgressListener(pipeline, startSecs, endSecs, idx, nextSlotMs,
                attempts, nChunks, totalDone, maxBytes, partPct);
        Transcript transcript;
        // All three conditions must hold; a failure in the Gemini branch is not caught by the
        // handlers below.
        if (pipeline.geminiMode && System.currentTimeMillis() < pipeline.geminiModeUntil
                && CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(pipeline.context))) {
            // Gemini mode is still active and a Gemini key is set: transcribe this part with Gemini.
            transcript = pipeline.transcribeWithGemini(part, durationSec, language, tmpDir, idx, listener);
        } else {
        try {
            ClipAiService svc = new ClipAiService(pipeline.context, pipeline.cancelToken);
            transcript = svc.transcribeWithWhisper(part, language,
                    listener, /* temperature */ 0.0);
            // Hindi came back in Latin letters: ask once more at temperature 0.2 and
            // keep the second answer only if it is not Latin as well.
            if ("hi".equals(language) && TranscriptionPipeline.isLatinScript(transcript)) {
                AppLog.addEntry("Part " + (idx + 1)
                        + " came back in English letters for Hindi speech, asking again", false);
                try {
                    ClipAiService svc2 = new ClipAiService(pipeline.context, pipeline.cancelToken);
                    Transcript second = svc2.transcribeWithWhisper(part, language,
                            null /* no streaming UI on retry */, 0.2);
                    if (!TranscriptionPipeline.isLatinScript(second)) transcript = second;
                } catch (CancelToken.Cancelled c) {
                    throw c;
                } catch (AiClient.GroqExhausted ge2) {
                    // Exhaustion on the retry is reported, but the first transcript is kept.
                    pipeline.onGroqExhausted(ge2);
                } catch (Exception ignore) {
                    /* keep the first transcript — better something than nothing */
                }
            }
            // Pauses inside the part: split on silence and transcribe the pieces.
            if (!transcript.skipRanges.isEmpty()) {
                transcript = pipeline.splitOnSilence(transcript, part, durationSec, language, tmpDir, idx);
            }
        } catch (AiClient.TooLargeException tooLarge) {
            // Compress the part and send the smaller file instead.
            AppLog.addEntry("Part " + (idx + 1) + " refused as too large (" + part.length() / 1048576L
                    + " MB), compressing and retrying", false);
            File smaller = new File(tmpDir, TextJoin.wrapInt(idx, "speech_small_", ".ogg").toString());
            SharedUtils.runFfmpeg(MediaCommands.compressSpeech(part.getAbsolutePath(), smaller.getAbsolutePath()),
                    0.0, null, pipeline.cancelToken);
            try {
                // Neither this call nor the compression is guarded, so a second failure
                // propagates.
                transcript = pipeline.transcribeWithGroq(smaller, language, listener);
            } finally {
                // Deletes the compressed file whether or not the Groq call succeeds.
                smaller.delete();
            }
        } catch (AiClient.GroqExhausted ge) {
            pipeline.onGroqExhausted(ge);
            if (!CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(pipeline.context))) {
                // Without a Gemini key, wait out short Groq limits and retry; give up on long ones.
                if (ge.waitMillis > 150000L) {
                    // Example: waitMillis 200000 exceeds the 150000 ms cap and is rethrown; 90000
                    // would instead sleep 90 s and retry once.
                    throw ge;
                }
                AppLog.addEntry("Part " + (idx + 1) + ": waiting " + ge.waitMillis / 1000L
                        + " s for Groq's limit (no Gemini key for a backup)", false);
                pipeline.waitMs(ge.waitMillis);
                transcript = pipeline.transcribeWithGroq(part, language, listener);
            } else {
                transcript = pipeline.transcribeWithGemini(part, durationSec, language, tmpDir, idx, listener);
            }
        } catch (Exception e) {
            // A part without speech gives no transcript; any other failure is passed on.
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (!message.startsWith("No speech found")) {
                throw e;
            }
            transcript = null;
        }
        }
        synchronized (startSecs) {
            // Maps finished parts onto 0.7 to 1.0; with four parts the first finisher reports
            // 0.775 and "1 of 4 parts done".
            pipeline.reportProgress(1,
                0.7 + 0.3 * (++partPct[0]) / nChunks,
                "AI is writing the transcript",
                partPct[0] + " of " + nChunks + " parts done");
        }
        return transcript;
    }
}
