package com.draronia.shortsmaker.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import app.ui.AppLog;
import app.ui.AudioCutTask;
import app.ui.Canceller;
import app.ui.CaptionSegment;
import app.ui.CaptionSupport;
import app.ui.PartProgressListener;
import app.ui.TranscribeChunkTask;
import app.ui.Transcript;
import app.ui.TranscriptLine;
import app.ui.WorkerThreadFactory;

/**
 * Turns a video's audio into a Transcript with lines and timed words (the transcript stage, 1, of
 * a job): long audio is cut into overlapping parts that are cut and transcribed in parallel
 * (Groq Whisper, or Gemini while Groq's hourly audio limit is used up), then merged and written to
 * the project's transcript.json.
 */
public final class TranscriptionPipeline {
    /** Receives the progress: stage index, fraction of the stage (0-1), status line and detail line. */
    public interface ProgressSink {
        void onProgress(int stage, double fraction, String status, String detail);
    }

    // Audio up to 12 minutes goes up whole; longer audio in equal parts of at most 10 minutes,
    // each cut with 3 s more on both sides so that words at a cut are heard whole by one part.
    public static final double PART_SECONDS = 600.0;
    public static final double PART_PAD = 3.0;
    // Opus at 32 kbit/s plus the Ogg framing: the upload estimate of the parts.
    public static final double PART_BYTES_PER_SECOND = 4200.0;
    public static final int MAX_PARALLEL_PARTS = 4;

    public final Context context;
    public final Canceller cancelToken;
    public final ProgressSink progress;
    // Set while Groq's hourly audio limit is used up and a Gemini key can take over, until
    // geminiModeUntil.
    public volatile boolean geminiMode;
    public volatile long geminiModeUntil;
    // The part length in seconds; audio up to 1.2 times it goes up whole.
    public double partSeconds = PART_SECONDS;
    public int reportedStage = -1;
    public double reportedFraction;

    public TranscriptionPipeline(Context context, Canceller cancelToken, ProgressSink progress) {
        this.context = context.getApplicationContext();
        this.cancelToken = cancelToken;
        this.progress = progress;
    }

    /**
     * Transcribes audio (duration seconds long) and writes projectDir/transcript.json. An empty
     * language is detected from a sample of the audio first. Throws "No speech found..." when no
     * part has any speech, CancelToken.Cancelled on a cancel, or the first part's failure.
     */
    public Transcript transcribe(File audio, double duration, String language, File projectDir) throws Exception {
        cancelToken.throwIfCancelled();
        long startedAt = System.currentTimeMillis();
        File tmpDir = new File(projectDir, "transcribe_tmp");
        tmpDir.mkdirs();
        AudioProcessor cutter = new AudioProcessor(cancelToken);
        reportProgress(1, 0.0, "Preparing the audio", "");
        ExecutorService cutPool = null;
        ExecutorService partPool = null;
        try {
            String lang = language == null ? "" : language;
            if (lang.isEmpty()) {
                lang = detectLanguage(audio, duration, tmpDir, cutter);
            }
            int n = duration > partSeconds * 1.2 ? (int) Math.ceil(duration / partSeconds) : 1;
            boolean single = n == 1;
            double partLength = duration / n;
            File[] chunks = new File[n];
            ArrayList<Future> chunkFutures = new ArrayList<>();
            double[] offsets = new double[n];
            double[] effStart = new double[n];
            double[] effEnd = new double[n];
            double[] partLengths = new double[n];
            long[] startSecs = new long[n];
            long[] endSecs = new long[n];
            long maxBytes = 0;
            for (int i = 0; i < n; i++) {
                double s = i * partLength;
                double e = i == n - 1 ? duration : (i + 1) * partLength;
                offsets[i] = single ? 0.0 : Math.max(0.0, s - PART_PAD);
                effStart[i] = s;
                // The last part keeps every word, even one past the stated duration.
                effEnd[i] = i == n - 1 ? duration + 60.0 : e;
                partLengths[i] = single ? duration : Math.min(duration, e + PART_PAD) - offsets[i];
                startSecs[i] = Math.round(s);
                endSecs[i] = Math.round(e);
                maxBytes += single ? audio.length() : (long) (partLengths[i] * PART_BYTES_PER_SECOND);
            }
            if (single) {
                chunks[0] = audio;
            } else {
                cutPool = Executors.newFixedThreadPool(2, new WorkerThreadFactory(2));
                long[] lock = new long[1];
                AtomicLong cutBytes = new AtomicLong();
                int[] cutDone = new int[1];
                long cutStart = System.currentTimeMillis();
                for (int i = 0; i < n; i++) {
                    double e = i == n - 1 ? duration : (i + 1) * partLength;
                    chunkFutures.add(cutPool.submit(new AudioCutTask(cutter, audio, "ogg",
                            new double[]{effStart[i], e}, new File(tmpDir, "part_" + i + ".ogg"),
                            n, PART_PAD, lock, cutBytes, cutDone, n, cutStart)));
                }
            }
            partPool = Executors.newFixedThreadPool(Math.min(n, MAX_PARALLEL_PARTS), new WorkerThreadFactory(1));
            AtomicLong nextSlotMs = new AtomicLong();
            int[] attempts = new int[n];
            AtomicLong totalDone = new AtomicLong();
            int[] partPct = new int[1];
            ArrayList<Future> parts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                parts.add(partPool.submit(new TranscribeChunkTask(this, single, chunks, chunkFutures, i,
                        partLengths[i], lang, tmpDir, startSecs, endSecs, nextSlotMs, attempts, n, totalDone,
                        maxBytes, partPct)));
            }
            ArrayList<Transcript> results = new ArrayList<>();
            for (Future part : parts) {
                while (!part.isDone()) {
                    cancelToken.throwIfCancelled();
                    Thread.sleep(200);
                }
                results.add((Transcript) awaitFuture(part));
            }
            Transcript transcript = single ? results.get(0)
                    : Transcript.mergeTranscripts(results, offsets, effStart, effEnd);
            if (transcript == null || transcript.segments.isEmpty()) {
                throw new Exception("No speech found in this video (empty transcript)");
            }
            // Whisper names the language ("hindi"); the rest of the app uses codes.
            String code = Transcript.toLanguageCode(transcript.language);
            if (!code.isEmpty()) {
                transcript.language = code;
            } else if (transcript.language.isEmpty()) {
                transcript.language = lang;
            }
            Files.write(new File(projectDir, "transcript.json").toPath(),
                    transcript.toJson().toString().getBytes(StandardCharsets.UTF_8));
            AppLog.addEntry(String.format(Locale.US, "Transcript ready: %d lines, %d words (%s), %d part%s in %.1f s",
                    transcript.segments.size(), transcript.words.size(), transcript.language, n, n == 1 ? "" : "s",
                    (System.currentTimeMillis() - startedAt) / 1000.0), false);
            reportProgress(1, 1.0, "Transcript ready", transcript.segments.size() + " lines");
            return transcript;
        } finally {
            if (cutPool != null) cutPool.shutdownNow();
            if (partPool != null) partPool.shutdownNow();
            File[] left = tmpDir.listFiles();
            if (left != null) for (File f : left) f.delete();
            tmpDir.delete();
        }
    }

    /**
     * Asks Groq for the spoken language of a 45 s sample (taken a quarter in, at most 2 min, past
     * intros) and returns its code, or "" when it cannot be told.
     */
    public String detectLanguage(File audio, double duration, File tmpDir, AudioProcessor cutter) {
        File cut = null;
        try {
            File sample = audio;
            if (duration > 90) {
                double from = Math.min(120.0, duration * 0.25);
                cut = cutter.cutPart(audio, from, Math.min(duration, from + 45.0), new File(tmpDir, "lang_sample.ogg"), 1, 0.0);
                sample = cut;
            }
            String name = new ClipAiService(context, cancelToken).detectAudioLanguage(sample);
            String code = Transcript.toLanguageCode(name);
            AppLog.addEntry("Spoken language: " + (code.isEmpty() ? "not recognised (" + name + ")" : code), false);
            return code;
        } catch (CancelToken.Cancelled cancelled) {
            throw cancelled;
        } catch (Exception e) {
            AppLog.addEntry("Language check skipped: " + ClipAiService.describeError(e), true);
            return "";
        } finally {
            if (cut != null) cut.delete();
        }
    }

    /** The future's value; its task's own exception is thrown as it is. */
    public static Object awaitFuture(Future future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    /** Whether most letters of the transcript are Latin (Hindi speech written in English letters). */
    public static boolean isLatinScript(Transcript transcript) {
        if (transcript == null) return false;
        ArrayList<CaptionSegment> words = transcript.words;
        if (words.isEmpty()) {
            words = new ArrayList<>();
            for (TranscriptLine line : transcript.segments) words.add(new CaptionSegment(line.text, line.start, line.end));
        }
        int[] counts = CaptionSupport.countScriptChars(words);
        int total = counts[0] + counts[1] + counts[2];
        return total > 0 && counts[1] * 2 > total;
    }

    /** Groq Whisper for one part (or its compressed copy); listener gets the upload progress. */
    public Transcript transcribeWithGroq(File audio, String language, PartProgressListener listener) throws Exception {
        return new ClipAiService(context, cancelToken).transcribeWithWhisper(audio, language, listener, 0.0);
    }

    /**
     * Gemini for one part. Gemini gets the audio as Ogg, so any other format is first written to a
     * speech-quality Ogg copy in tmpDir; the listener then counts the part as sent. A part without
     * speech gives null, as in TranscribeChunkTask.
     */
    public Transcript transcribeWithGemini(File part, double durationSec, String language, File tmpDir, int idx,
                                           PartProgressListener listener) throws Exception {
        File made = null;
        File ogg = part;
        String name = part.getName().toLowerCase(Locale.US);
        if (!name.endsWith(".ogg") && !name.endsWith(".opus")) {
            made = new AudioProcessor(cancelToken).cutPart(part, 0.0, durationSec,
                    new File(tmpDir, "gemini_" + idx + ".ogg"), 1, 0.0);
            ogg = made;
        }
        try {
            Transcript transcript = new ClipAiService(context, cancelToken).transcribeWithGemini(ogg, language, durationSec);
            if (listener != null) listener.accept(ogg.length());
            return transcript;
        } catch (AiClient.ApiException e) {
            // Gemini leaves out music and silence: an empty answer is a part without speech.
            if (!"Gemini returned an empty transcript".equals(e.getMessage())) throw e;
            AppLog.addEntry("Part " + (idx + 1) + ": no speech", false);
            return null;
        } finally {
            if (made != null) made.delete();
        }
    }

    /**
     * Whisper tends to write repeated text over music and long pauses; Transcript.fromJson drops
     * such lines and keeps their time ranges in skipRanges. Each range is cut out again, split at
     * its silences, and the spoken pieces are transcribed one by one in its place. A range
     * without speech is left empty.
     */
    public Transcript splitOnSilence(Transcript transcript, File part, double durationSec, String language,
                                     File tmpDir, int idx) throws Exception {
        AudioProcessor cutter = new AudioProcessor(cancelToken);
        ArrayList<double[]> ranges = new ArrayList<>(transcript.skipRanges);
        int pieceCount = 0;
        double redone = 0;
        for (double[] range : ranges) {
            cancelToken.throwIfCancelled();
            double from = Math.max(0.0, range[0]);
            double to = Math.min(durationSec, range[1]);
            if (!(to > from)) continue;
            Transcript redo = new Transcript();
            File wav = new File(tmpDir, "silence_" + idx + ".wav");
            File pieceFile = new File(tmpDir, "piece_" + idx + ".wav");
            try {
                cutter.cutPart(part, from, to, wav, 1, 0.0);
                short[] pcm = readWavSamples(wav);
                for (double[] piece : speechPieces(pcm, 16000)) {
                    cancelToken.throwIfCancelled();
                    int a = (int) (piece[0] * 16000);
                    int b = Math.min(pcm.length, (int) (piece[1] * 16000));
                    writeWav(pieceFile, pcm, a, b, 16000);
                    Transcript said;
                    try {
                        said = transcribeWithGroq(pieceFile, language, null);
                    } catch (Exception e) {
                        if (e.getMessage() == null || !e.getMessage().startsWith("No speech found")) throw e;
                        continue;
                    }
                    double at = from + piece[0];
                    redo.replaceRange(said, at, at, from + piece[1] + 0.01);
                    pieceCount++;
                }
            } finally {
                wav.delete();
                pieceFile.delete();
            }
            transcript.replaceRange(redo, 0.0, from, to);
            redone += to - from;
        }
        AppLog.addEntry(String.format(Locale.US, "Part %d: %.0f s of repeated text heard again in %d piece%s",
                idx + 1, redone, pieceCount, pieceCount == 1 ? "" : "s"), false);
        return transcript;
    }

    /**
     * The spoken stretches of 16-bit mono audio, in seconds: 30 ms frames louder than 5% of the
     * loudest frame (and than -40 dBFS), joined across pauses under 0.5 s, each kept from 0.3 s
     * long and widened by 0.15 s. At most 12 pieces: the shortest pauses are joined first.
     */
    public static ArrayList<double[]> speechPieces(short[] pcm, int rate) {
        int frame = rate * 30 / 1000;
        int frames = pcm.length / frame;
        double[] rms = new double[frames];
        double loudest = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) sum += (double) pcm[i] * pcm[i];
            rms[f] = Math.sqrt(sum / frame);
            loudest = Math.max(loudest, rms[f]);
        }
        double threshold = Math.max(328.0, loudest * 0.05);
        double step = frame / (double) rate;
        ArrayList<double[]> pieces = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            if (rms[f] < threshold) continue;
            int g = f;
            while (g + 1 < frames && rms[g + 1] >= threshold) g++;
            double s = f * step;
            double e = (g + 1) * step;
            double[] last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
            if (last != null && s - last[1] < 0.5) last[1] = e;
            else pieces.add(new double[]{s, e});
            f = g;
        }
        pieces.removeIf(p -> p[1] - p[0] < 0.3);
        while (pieces.size() > 12) {
            int join = 0;
            for (int i = 1; i + 1 < pieces.size(); i++) {
                if (pieces.get(i + 1)[0] - pieces.get(i)[1] < pieces.get(join + 1)[0] - pieces.get(join)[1]) join = i;
            }
            pieces.get(join)[1] = pieces.remove(join + 1)[1];
        }
        double length = pcm.length / (double) rate;
        for (double[] p : pieces) {
            p[0] = Math.max(0.0, p[0] - 0.15);
            p[1] = Math.min(length, p[1] + 0.15);
        }
        return pieces;
    }

    /** The samples of a 16-bit PCM WAV file (its "data" chunk). */
    public static short[] readWavSamples(File wav) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        while (pos + 8 <= buf.limit()) {
            String id = new String(buf.array(), pos, 4, StandardCharsets.US_ASCII);
            int size = buf.getInt(pos + 4);
            if (id.equals("data")) {
                // A streamed header may leave the size unset: the data then runs to the end.
                int end = size <= 0 || pos + 8 + (long) size > buf.limit() ? buf.limit() : pos + 8 + size;
                short[] out = new short[(end - pos - 8) / 2];
                buf.position(pos + 8);
                buf.asShortBuffer().get(out);
                return out;
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no audio data in " + wav.getName());
    }

    /** Writes samples [from, to) as a 16-bit mono PCM WAV file. */
    public static void writeWav(File out, short[] pcm, int from, int to, int rate) throws IOException {
        int bytes = (to - from) * 2;
        ByteBuffer buf = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        for (int i = from; i < to; i++) buf.putShort(pcm[i]);
        Files.write(out.toPath(), buf.array());
    }

    /**
     * Groq's hourly audio limit is used up: while a Gemini key is set, the parts go to Gemini until
     * the limit resets.
     */
    public synchronized void onGroqExhausted(AiClient.GroqExhausted exhausted) {
        if (!CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(context))) {
            AppLog.addEntry("Groq: " + exhausted.getMessage(), true);
            return;
        }
        long until = System.currentTimeMillis() + exhausted.waitMillis;
        if (!geminiMode || until > geminiModeUntil) geminiModeUntil = until;
        if (!geminiMode) {
            AppLog.addEntry("Groq: " + exhausted.getMessage() + "; using Gemini for the remaining parts", false);
        }
        geminiMode = true;
    }

    /** Sleeps ms, checking for a cancel every 200 ms. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            cancelToken.throwIfCancelled();
            try {
                Thread.sleep(Math.min(200, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancelToken.Cancelled();
            }
        }
    }

    /**
     * Passes the progress on. Parts report from several threads, so within one stage the fraction
     * never goes back: an upload still running after another part has finished only changes the text.
     */
    public void reportProgress(int stage, double fraction, String status, String detail) {
        synchronized (this) {
            if (stage == reportedStage && fraction < reportedFraction) fraction = reportedFraction;
            reportedStage = stage;
            reportedFraction = fraction;
        }
        if (progress != null) progress.onProgress(stage, fraction, status, detail);
    }
}
