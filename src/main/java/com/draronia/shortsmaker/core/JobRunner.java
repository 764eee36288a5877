/*
 * Turns a request into a finished VideoProject on the caller's thread. createShorts stores the
 * project and pulls its audio, hands the audio to TranscriptionPipeline, lets ClipAiService pick
 * moments that selectClips filters, and then has renderAll run renderShort for each pick on a
 * small pool, where fetchClip, trackFaces and encode produce the raw and captioned files.
 * addCaptions later re-encodes or reverts those files from their raw copies. The sources found in
 * stage 0 (audioFile, localVideo, streamInfo) are set before the workers start, while freshUrls
 * and fullVideo are filled once under this object's lock. Progress reaches the shared FeatureFlags
 * through stage and the tracker, under the flags' monitor.
 */
package com.draronia.shortsmaker.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.AppLog;
import app.ui.AspectUtils;
import app.ui.AssGenerator;
import app.ui.AudioResult;
import app.ui.Canceller;
import app.ui.CaptionLayout;
import app.ui.CaptionSegment;
import app.ui.CaptionSplitter;
import app.ui.CaptionStyles;
import app.ui.CaptionSupport;
import app.ui.ClientFactory;
import app.ui.ClipSuggestion;
import app.ui.CropPlan;
import app.ui.CropWindow;
import app.ui.DashClipResult;
import app.ui.DispatchRunnable;
import app.ui.EncoderCache;
import app.ui.EncoderChoice;
import app.ui.FaceResult;
import app.ui.FaceTrackWorker;
import app.ui.FaceUtils;
import app.ui.FeatureFlags;
import app.ui.FrameMode;
import app.ui.JobRequest;
import app.ui.MediaHelper;
import app.ui.ProfanityFilter;
import app.ui.ProgressListener;
import app.ui.ProgressTracker;
import app.ui.JobProgressTracker;
import app.ui.SharedUtils;
import app.ui.ShortItem;
import app.ui.SmartCropper;
import app.ui.StageCosts;
import app.ui.StringBuild;
import app.ui.TaskHook;
import app.ui.Transcript;
import app.ui.VideoProject;
import app.ui.WorkerThreadFactory;
import app.ui.YoutubeDownloader;

/**
 * Runs one job for ProcessingService. createShorts (job kind 1) goes through the stages the
 * progress panel lists: 0 download the audio, 1 transcribe it, 2 let the AI pick the moments, 3
 * fetch, frame (optionally following faces), caption and encode each short. addCaptions (kind 2) is
 * stage 4: it burns captions into chosen shorts of the open project, or takes them off. Progress
 * goes to FeatureFlags.INSTANCE; a cancel (canceller, set by ProcessingService.cancelJob) ends
 * either method with CancelToken.Cancelled.
 */
public final class JobRunner {
    /** Encodes that may run at the same time, across jobs: phones have few encoder instances. */
    public static final Semaphore slots = new Semaphore(Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 4)));
    /** Shorts fetched, tracked or rendered at the same time. */
    static final int WORKERS = 2;
    /** Face samples per second, as SmartCropper plans with them. */
    static final int FACE_FPS = 8;
    /** Expected seconds: a clip fetch, and face tracking and rendering per second of short. */
    static final StageCosts COSTS = new StageCosts(6.0, 0.6, 0.8);
    /**
     * Indexed by stage number, so STAGE_TITLES[i] is the status line passed with stage(i, ...);
     * stage 4 belongs to addCaptions only.
     */
    static final String[] STAGE_TITLES = {"Downloading audio", "Transcribing speech", "Finding the best moments",
            "Rendering shorts", "Updating captions"};

    /**
     * The application context, taken in the constructor, so a runner that outlives a screen does
     * not hold on to it.
     */
    public final Context context;
    /**
     * Checked by every long loop and progress callback here through throwIfCancelled; workers also
     * read its cancelled flag to turn a failure that follows a cancel into CancelToken.Cancelled.
     */
    public final Canceller canceller = new Canceller();
    /** Notes for the finished job (shown with the results); guarded by itself. */
    public final List<String> warnings = new ArrayList<>();
    /**
     * The process-wide job state: every write to it here (estimates, fractions, lines, percent)
     * happens inside synchronized (flags), and publish posts it to the listeners.
     */
    final FeatureFlags flags = FeatureFlags.INSTANCE;
    /**
     * Held around trackFaces in renderShort, so only one short at a time runs face tracking even
     * though two workers render.
     */
    final Object faceLock = new Object();
    /**
     * Set by renderAll for the length of stage 3 and cleared in its finally; volatile because
     * worker and FFmpeg progress threads read it, and each reader copies it to a local before the
     * null check.
     */
    volatile JobProgressTracker tracker;
    /**
     * Time of the last post to the listeners; read and written inside the flags monitor in
     * publish, which uses it to space posts 250 ms apart.
     */
    long lastPostAt;

    // The sources of the job being made.
    File audioFile;
    /**
     * Set only for a picked local video; fetchClip then returns it as the source of every short
     * instead of downloading.
     */
    File localVideo;
    /**
     * The whole downloaded video, filled at most once under this object's lock when byte-range
     * fetches fail; every later short reuses it.
     */
    File fullVideo;
    /**
     * The stream metadata from the audio download; pickFormats reads the video links from it on
     * the first fetch attempt, and its "duration" backs up an unknown length.
     */
    JSONObject streamInfo;
    /**
     * Stream links resolved again for the second fetch attempt, resolved once under this object's
     * lock and shared by both workers.
     */
    String[] freshUrls;

    /**
     * Only the application context is kept; see the context field.
     */
    public JobRunner(Context context) {
        this.context = context.getApplicationContext();
    }

    // ---- Create shorts (stages 0-3) ----

    public VideoProject createShorts(JobRequest job) throws Exception {
        // A cancel that arrived before the job started ends it here, before any project is stored.
        canceller.throwIfCancelled();
        // A null style means no captions; the flag later decides whether a caption credit is
        // spent.
        boolean captions = job.style != null;
        boolean premium = CaptionSupport.hasPremium(context);
        // A count of zero or below still asks for one short.
        int count = Math.max(1, job.count);
        // An unknown length (0 or below) is guessed as 600 s only for the first estimates;
        // fetchAudio later finds the real one.
        double guessDuration = job.duration > 0 ? job.duration : 600;
        // First estimates in seconds, e.g. with the 600 s guess and 3 shorts: stage 0 gets 5 +
        // 600/90 = 11.7, stage 1 gets 10 + 600/25 = 34, stage 2 gets 20 + 15 = 35, and stage 3
        // takes a 50 s weight per short until the real lengths are known in renderAll.
        synchronized (flags) {
            // A title already shown (for example by the service before the job ran) is kept; only
            // an empty one is replaced.
            if (flags.title == null || flags.title.isEmpty()) flags.title = job.title == null ? "" : job.title;
            double[] weights = new double[count];
            Arrays.fill(weights, 50.0);
            flags.stageEstimate[0] = 5 + guessDuration / 90;
            flags.stageEstimate[1] = 10 + guessDuration / 25;
            flags.stageEstimate[2] = 20 + 5 * count;
            flags.stageEstimate[3] = JobProgressTracker.estimateTotalSeconds(weights, job.faceTrack, COSTS, WORKERS);
        }

        // Stage 0: the project and its audio. Meanwhile the AI model list is read (DispatchRunnable 13),
        // so the picks in stage 2 need not wait for it.
        stage(0, -1, STAGE_TITLES[0], "");
        new Thread(new DispatchRunnable(new ClipRequest(context, canceller), 13), "ai-models").start();
        // The project is saved and made current before any download, so its folder exists for the
        // audio, transcript and work files.
        VideoProject project = new VideoProject();
        project.sourceType = job.localUri != null ? "local" : "yt";
        project.url = job.url == null ? "" : job.url;
        project.title = job.title == null ? "" : job.title;
        project.duration = job.duration;
        project.thumbUrl = job.thumbUrl == null ? "" : job.thumbUrl;
        project.category = StringBuild.categoryName(job.category);
        // The frame mode is stored by enum name; FrameMode.BLUR stands in when the request has
        // none, the same default renderShort uses.
        project.frame = (job.frame == null ? FrameMode.BLUR : job.frame).name();
        project.faceTrack = job.faceTrack;
        project.aspect = AspectUtils.aspectName(job.aspect);
        project.audioLang = job.audioLang == null ? "" : job.audioLang;
        project.audioLangName = job.audioLangName == null ? "" : job.audioLangName;
        project.save(context);
        project.setAsCurrent(context);
        File dir = project.projectDir(context);
        // Scratch files of this job go into work, which the finally below deletes on success,
        // failure and cancel alike.
        File work = new File(dir, "work");
        work.mkdirs();
        // The high-speed unlock is passed on to every download of the job, audio and video alike.
        boolean fast = CaptionSupport.hasHighSpeedUnlock(context);
        try {
            double duration = fetchAudio(job, project, dir, work, fast);
            project.duration = duration;
            project.save(context);

            // Stage 1: transcript.json.
            stage(1, 0, STAGE_TITLES[1], "");
            // The real length replaces the guess in the transcription estimate, e.g. 1,200 s gives
            // 10 + 1200/25 = 58 s.
            synchronized (flags) {
                flags.stageEstimate[1] = 10 + duration / 25;
            }
            // this::stage lets the pipeline report its own fractions for stage 1 through the same
            // progress path.
            TranscriptionPipeline transcriber = new TranscriptionPipeline(context, canceller, this::stage);
            Transcript transcript = transcriber.transcribe(audioFile, duration, languageCode(job.audioLang), dir);
            project.language = transcript.language;

            // Stage 2: the AI's picks, filtered, snapped to sentences, ranked; endings refined.
            stage(2, -1, STAGE_TITLES[2], "The AI is reading the transcript");
            ClipAiService ai = new ClipAiService(context, canceller);
            ArrayList<ClipSuggestion> found = ai.findClipsWhole(job.category, project.title, transcript, count, duration);
            canceller.throwIfCancelled();
            // The video counts as a podcast when the user chose category 1 or more than half the
            // picks say so: 2 of 3 gives 4 > 3 and counts, 1 of 2 gives 2 > 2 and does not.
            int podcastVotes = 0;
            for (ClipSuggestion s : found) if (s.videoIsPodcast) podcastVotes++;
            project.podcast = job.category == 1 || podcastVotes * 2 > found.size();
            project.podcastWhy = job.category == 1 ? "You picked Podcast"
                    : project.podcast ? "The AI heard a conversation" : "";
            ArrayList<ShortItem> clips = selectClips(found, transcript, count, duration, project.podcast);
            // With no pick left after filtering the job ends with an error instead of an empty
            // project.
            if (clips.isEmpty()) {
                throw new AiClient.ApiException("No strong moments found in this video");
            }
            if (clips.size() < count) {
                warn("The AI found " + clips.size() + " strong moment" + (clips.size() == 1 ? "" : "s")
                        + " instead of " + count + ".");
            }
            // Ending refinement runs only for podcasts, after selection, on the kept shorts alone.
            if (project.podcast) {
                stage(2, 0.8, STAGE_TITLES[2], "Checking where each moment ends");
                ai.refineClipEndings(clips, transcript, duration);
            }
            canceller.throwIfCancelled();
            stage(2, 1, STAGE_TITLES[2], clips.size() + " moment" + (clips.size() == 1 ? "" : "s") + " picked");

            // Stage 3: fetch, frame, caption and encode every short.
            boolean track = job.faceTrack && project.podcast && job.aspect != 3;
            if (job.faceTrack && !track) {
                warn(job.aspect == 3 ? "Face tracking is not used for 16:9 shorts."
                        : "Face tracking is for podcasts; this video does not look like one, so it was framed as "
                        + project.frame.toLowerCase(Locale.US) + ".");
            }
            // State 3 of FaceUtils is the one case in which tracking is not attempted; such shorts
            // still render as FILL because track stays true for renderShort.
            boolean canTrack = FaceUtils.state != 3;
            if (track && !canTrack) {
                warn("Face tracking is not available on this phone; the shorts were cropped to the centre.");
            }
            // renderAll may drop failed shorts from clips and renumber the rest, so the project
            // takes the list only after it returns.
            renderAll(job, project, clips, transcript, ai, work, fast, track, canTrack);
            project.clips.clear();
            project.clips.addAll(clips);

            // Credits are spent only for what the finished job used, and never with PRO.
            if (!premium && captions && spendCredit(context, "caption_credits")) project.captionsPaid = true;
            if (!premium && track && canTrack) spendCredit(context, "face_track_credits");
            project.save(context);
            project.setAsCurrent(context);
            // The source audio and local copy are deleted once the shorts are saved; addCaptions
            // works from the kept raw files and transcript.json.
            VideoProject.deleteSourceFiles(context);
            return project;
        } finally {
            // The work folder goes on every exit path, including cancel, so frames, windows and
            // caption files never pile up.
            deleteTree(work);
        }
    }

    /**
     * Stage 0: the audio of the video as the project's source_audio.m4a (and, for a local video,
     * its copy source_local.mp4), the source files VideoProject.deleteSourceFiles knows. Audio in
     * another container stays in the job's work folder. Returns the duration in seconds.
     */
    double fetchAudio(JobRequest job, VideoProject project, File dir, File work, boolean fast) throws Exception {
        // The length from the request is used when positive; otherwise the branches below fill it
        // in.
        double duration = job.duration;
        if (job.localUri != null) {
            // The local video is copied into the project folder so it stays readable after the
            // content URI's permission lapses.
            localVideo = new File(dir, "source_local.mp4");
            copyLocal(job, localVideo);
            project.localPath = localVideo.getAbsolutePath();
            stage(0, 0.8, STAGE_TITLES[0], "Reading the sound track");
            // extractAudioTrack deletes its input, so it reads a second name of the copy.
            File link = new File(dir, "source_link.mp4");
            // A name left from an earlier run is removed first because createLink fails when the
            // target exists.
            link.delete();
            try {
                Files.createLink(link.toPath(), localVideo.toPath());
            } catch (Exception e) {
                // Where the file system refuses hard links a full copy takes the second name's
                // place, at the cost of space.
                Files.copy(localVideo.toPath(), link.toPath());
            }
            audioFile = new File(dir, "source_audio.m4a");
            YoutubeDownloader.extractAudioTrack(link, audioFile, canceller);
            // A local video without a known length is measured from the copy, which
            // extractAudioTrack has not touched.
            if (duration <= 0) duration = probe(localVideo)[0];
        } else {
            // Throwing from the progress callback is how a cancel interrupts the download while it
            // runs.
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(String detail, float fraction) {
                    canceller.throwIfCancelled();
                    stage(0, fraction, STAGE_TITLES[0], detail == null ? "" : detail);
                }
            };
            AudioResult result = YoutubeDownloader.downloadAudio(job.url, dir, fast, listener, canceller);
            streamInfo = result.info;
            File file = result.file;
            String name = file.getName();
            // The extension after the last dot decides where the audio goes: .m4a is the project's
            // source_audio.m4a, anything else stays in work and is deleted with it.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            audioFile = "m4a".equals(ext) ? new File(dir, "source_audio.m4a") : new File(work, "source_audio." + ext);
            // When the rename fails the downloaded file is used where it lies.
            if (!file.renameTo(audioFile)) audioFile = file;
            // Order of lengths: the request's, then the stream's "duration", then what probe reads
            // from the file.
            if (duration <= 0 && streamInfo != null) duration = streamInfo.optDouble("duration", 0);
            if (duration <= 0) duration = probe(audioFile)[0];
        }
        // Zero after all three sources means nothing could be measured, and the later stages
        // cannot be planned without a length.
        if (duration <= 0) {
            throw new Exception("Could not read the length of this video");
        }
        stage(0, 1, STAGE_TITLES[0], "");
        return duration;
    }

    /** Copies the picked video into the project; progress shows the megabytes copied. */
    void copyLocal(JobRequest job, File out) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(job.localUri);
             OutputStream os = new FileOutputStream(out)) {
            // The null check sits inside the try so the output stream opened beside it is still
            // closed.
            if (in == null) throw new Exception("Could not open the chosen video");
            byte[] buf = new byte[1 << 16];
            long copied = 0;
            long lastMb = -1;
            // read returns -1 at the end; a read of 0 also stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                copied += n;
                // copied >> 20 is whole megabytes, e.g. 3,200,000 bytes gives 3, so the cancel
                // check and the status line run once per new megabyte instead of once per 64 KB
                // buffer.
                if (copied >> 20 != lastMb) {
                    canceller.throwIfCancelled();
                    lastMb = copied >> 20;
                    stage(0, -1, STAGE_TITLES[0], "Copying the video (" + lastMb + " MB)");
                }
            }
        }
    }

    /**
     * The AI's picks as shorts, best first: picks that need earlier context are dropped, and so
     * are picks with swear words (said by the AI or found by ProfanityFilter) unless one is the
     * very best pick. Each is snapped to whole sentences (CaptionSplitter.computeCueWindow); one
     * overlapping a better pick by more than a second is dropped; at most count are kept.
     */
    public static ArrayList<ShortItem> selectClips(ArrayList<ClipSuggestion> found, Transcript transcript, int count,
                                                   double duration, boolean podcast) {
        // Picks are read in the AI's order, which the method takes as best first; the first pick
        // that survives gets index 0.
        ArrayList<ShortItem> out = new ArrayList<>();
        // The loop stops as soon as count shorts are kept, so later picks are not even snapped.
        for (int k = 0; k < found.size() && out.size() < count; k++) {
            ClipSuggestion s = found.get(k);
            if (s.needsContext) continue;
            // The snapped window, not the AI's raw times, is what every later test and the short
            // itself use.
            double[] window = CaptionSplitter.computeCueWindow(transcript.segments, transcript.words, s.startLine,
                    s.endLine, s.start, s.end, duration);
            double start = window[0];
            double end = window[1];
            boolean profane = s.hasProfanity || hasProfanity(transcript, start, end);
            // k counts picks in found, not kept shorts: only found.get(0) may keep swear words,
            // and it is then marked with the note below.
            if (profane && k > 0) continue;
            boolean overlaps = false;
            for (ShortItem kept : out) {
                // Two shorts may share up to one second: kept 10-40 s and new 39-70 s overlap by
                // 40 - 39 = 1 and both stay, while 38-70 s overlaps by 2 and is dropped.
                if (Math.min(end, kept.end) - Math.max(start, kept.start) > 1.0) overlaps = true;
            }
            if (overlaps) continue;
            ShortItem c = new ShortItem();
            c.index = out.size();
            c.start = start;
            c.end = end;
            c.score = s.score;
            c.reason = s.reason == null ? "" : s.reason;
            c.title = s.title == null ? "" : s.title;
            String preview = CaptionSplitter.previewText(transcript.segments, transcript.words, start, end);
            // The hook is the transcript text of the window; the AI's hook text replaces it only
            // when the window yields no text.
            c.hook = preview.isEmpty() && s.hookText != null ? s.hookText : preview;
            // The opening line prefers the AI's hook text when it has any and falls back to the
            // hook above.
            c.startText = s.hookText != null && !s.hookText.isEmpty() ? s.hookText : c.hook;
            c.sHook = s.hookScore;
            c.sAlone = s.standaloneScore;
            c.sValue = s.valueScore;
            c.sPayoff = s.payoffScore;
            c.endReason = s.endReason;
            c.topicComplete = s.topicComplete;
            // Podcast stories need room: the AI is asked for 45-90 s, and under 40 s only when complete.
            c.minLength = podcast ? 40 : 0;
            c.note = profane ? "Contains swear words" : s.topicComplete ? "" : "The topic goes on after the end";
            out.add(c);
        }
        return out;
    }

    /** Whether a word of the transcript between start and end is a swear word. */
    static boolean hasProfanity(Transcript transcript, double start, double end) {
        // Only the words inside the snapped window are checked, so swearing just outside it does
        // not mark a pick.
        for (CaptionSegment w : transcript.getWordsBetween(start, end)) {
            String word = ProfanityFilter.normalize(w.text);
            // A word that normalizes to nothing, such as bare punctuation, cannot match and is
            // skipped.
            if (word.isEmpty()) continue;
            if (ProfanityFilter.englishBadWords.contains(word) || ProfanityFilter.hindiBadWords.contains(word)) return true;
            // Prefixes catch inflected forms that the word lists do not contain.
            for (String prefix : ProfanityFilter.badWordPrefixes) if (word.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Stage 3 for every short; a short that fails is left out with a note, unless all fail. */
    void renderAll(JobRequest job, VideoProject project, ArrayList<ShortItem> clips, Transcript transcript,
                   ClipAiService ai, File work, boolean fast, boolean track, boolean canTrack) throws Exception {
        // Each short's weight is its length in seconds, so the tracker and the estimate give long
        // shorts more time.
        int n = clips.size();
        int[] indices = new int[n];
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            indices[i] = clips.get(i).index;
            weights[i] = clips.get(i).duration();
        }
        // Tracking costs enter the estimate only when it will really run (asked for and
        // available).
        boolean tracking = track && canTrack;
        JobProgressTracker t = new JobProgressTracker(indices, weights, tracking, COSTS, WORKERS, System.currentTimeMillis());
        synchronized (flags) {
            flags.stageEstimate[3] = JobProgressTracker.estimateTotalSeconds(weights, tracking, COSTS, WORKERS);
        }
        tracker = t;
        // The tracker calls back on each update, which moves stage 3's fraction and detail line.
        t.onChange = this::trackerChanged;
        stage(3, 0, STAGE_TITLES[3], t.statusText());
        // No more threads than shorts, e.g. one short gets a one-thread pool.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(WORKERS, n), new WorkerThreadFactory(0));
        ArrayList<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            final int item = i;
            futures.add(pool.submit(() -> {
                renderShort(job, project, clips.get(item), item, transcript, ai, work, fast, track, canTrack);
                return null;
            }));
        }
        Exception first = null;
        Exception[] failed = new Exception[n];
        try {
            // Futures are awaited in order, so the first failure reported is the lowest-numbered
            // failed short, not the earliest in time.
            for (int i = 0; i < n; i++) {
                try {
                    TranscriptionPipeline.awaitFuture(futures.get(i));
                } catch (CancelToken.Cancelled c) {
                    throw c;
                } catch (Exception e) {
                    // A worker that fails because the job was cancelled surfaces as a cancel, not
                    // as a failed short.
                    if (canceller.cancelled) throw new CancelToken.Cancelled();
                    failed[i] = e;
                    if (first == null) first = e;
                    AppLog.addEntry("Short #" + (i + 1) + " failed: " + e, true);
                }
            }
        } finally {
            // shutdownNow interrupts workers still running when a cancel is rethrown, and the
            // tracker is detached so late progress callbacks stop.
            pool.shutdownNow();
            tracker = null;
        }
        // Partial failure keeps the good shorts with a note per failed one; the first error is
        // thrown only when none is left.
        if (first != null) {
            ArrayList<ShortItem> kept = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (failed[i] != null) warn("Short #" + (i + 1) + " could not be made: " + ClipAiService.describeError(failed[i]));
                else kept.add(clips.get(i));
            }
            if (kept.isEmpty()) throw first;
            clips.clear();
            clips.addAll(kept);
            // Indices are renumbered 0..n-1 after failed shorts are removed so they match list
            // positions again.
            for (int i = 0; i < clips.size(); i++) clips.get(i).index = i;
        }
        stage(3, 1, STAGE_TITLES[3], "");
    }

    /** JobProgressTracker changed: its fraction, status and estimate go to the job state. */
    void trackerChanged() {
        // A local copy of the volatile field, since renderAll may clear it between the check and
        // the use.
        JobProgressTracker t = tracker;
        if (t == null) return;
        long now = System.currentTimeMillis();
        synchronized (flags) {
            // A late callback after the job has moved past stage 3 must not overwrite later
            // progress.
            if (flags.stageIndex != 3) return;
            flags.stageFraction[3] = t.completionFraction(now);
            flags.detailLine = t.statusText();
            int active = -1;
            // The active short is the first one in tracker stage 3 (encoding); -1 when none is
            // encoding.
            for (int i = 0; i < t.count && active < 0; i++) if (t.stages[i] == 3) active = t.clipIndices[i];
            flags.activeIndex = active;
        }
        publish(false);
    }

    /**
     * One short: fetch its window of the video, follow faces where asked, encode with captions.
     * A face-tracked short always fills the frame (ClipUtils.isFillFrame): without a plan it is
     * cropped to the centre.
     */
    void renderShort(JobRequest job, VideoProject project, ShortItem clip, int item, Transcript transcript,
                     ClipAiService ai, File work, boolean fast, boolean track, boolean canTrack) throws Exception {
        // The tracker set by renderAll before the pool started; each update below names a step: 1
        // fetch, 2 faces, 3 encode, 4 done.
        JobProgressTracker t = tracker;
        canceller.throwIfCancelled();
        t.update(item, 1, 0);
        double duration = clip.duration();
        // Read per short from the preferences, so the fetch height and output size below agree.
        int quality = effectiveQuality();
        // One-element array through which fetchClip returns the short's start inside the fetched
        // file.
        double[] lead = new double[1];
        File video = fetchClip(job, clip, item, work, quality, fast, lead);
        t.update(item, 1, 1);
        canceller.throwIfCancelled();

        CropPlan plan = null;
        if (track && canTrack) {
            // The face lock is taken before stage 2 is reported, so a short waiting for another's
            // tracking still shows as fetched.
            synchronized (faceLock) {
                t.update(item, 2, 0);
                plan = trackFaces(clip, item, video, lead[0], work, job.aspect);
            }
        }

        int[] size = outputSize(job.aspect, quality);
        File dir = project.projectDir(context);
        // The words hash names both files, so the same words write to the same names and
        // addCaptions can find them again.
        String key = ClipUtils.computeWordsHash(clip);
        File raw = new File(dir, "short_" + key + "_raw.mp4");
        File captioned = new File(dir, "short_" + key + "_cc.mp4");
        File ass = null;
        ArrayList<CaptionSegment> words = transcript.getWordsBetween(clip.start, clip.end);
        if (job.style != null) {
            // Words are converted to the chosen caption script before building the subtitles; the
            // original words are stored in alignedWords below.
            ArrayList<CaptionSegment> shown = ClipUtils.convertWords(ai, words, transcript.language, scriptOf(job));
            CaptionLayout layout = job.layout != null ? job.layout : CaptionSupport.loadCaptionLayout(context, job.aspect);
            ass = new File(work, "captions_" + item + ".ass");
            Files.write(ass.toPath(), AssGenerator.buildAss(shown, job.style, layout, duration).getBytes(StandardCharsets.UTF_8));
        }

        // Input 0 is the video seeked to the lead found by fetchClip, input 1 is the project's
        // audio seeked to the short's own start; both are cut to the short's length, so picture
        // and sound line up.
        ArrayList<String> inputs = new ArrayList<>(Arrays.asList(
                "-ss", num(lead[0]), "-t", num(duration), "-i", video.getAbsolutePath(),
                "-ss", num(clip.start), "-t", num(duration), "-i", audioFile.getAbsolutePath()));
        // A tracked short is always FILL, with or without a plan; otherwise the request's mode,
        // BLUR by default.
        FrameMode frame = track ? FrameMode.FILL : job.frame == null ? FrameMode.BLUR : job.frame;
        StringBuilder graph = new StringBuilder(frameGraph(frame, plan, size[0], size[1], work, item));
        String[] labels;
        File[] outs;
        if (ass != null) {
            // With captions the framed picture is split once and encoded twice in a single FFmpeg
            // run, giving the raw copy that addCaptions needs and the captioned short.
            graph.append(";[base]split=2[raw][c];[c]").append(assFilter(ass)).append("[cap]");
            labels = new String[]{"[raw]", "[cap]"};
            outs = new File[]{raw, captioned};
        } else {
            labels = new String[]{"[base]"};
            outs = new File[]{raw};
        }
        // The trailing ? makes the audio map optional, so a source without sound still encodes.
        String[] audio = {"-map", "1:a:0?", "-c:a", "aac", "-b:a", "128k", "-ar", "44100"};
        // Acquired only around the encode, so fetching and tracking of other shorts are not held
        // back by the encoder limit.
        slots.acquire();
        try {
            t.update(item, 3, 0);
            encode(inputs, graph.toString(), labels, audio, outs, size[0], size[1], duration,
                    f -> t.update(item, 3, f));
        } finally {
            slots.release();
        }
        clip.rawPath = raw.getAbsolutePath();
        clip.rawKey = key;
        // Without captions the short's file is the raw copy itself.
        clip.outPath = ass != null ? captioned.getAbsolutePath() : clip.rawPath;
        clip.captionLang = ass != null ? CaptionSupport.languageName(scriptOf(job)) : "";
        clip.alignedWords = wordsJson(words);
        clip.alignedWordsHash = key;
        clip.language = transcript.language;
        t.update(item, 4, 1);
    }

    /**
     * The short's window of the video and, in lead[0], where the short starts in it. A YouTube
     * video is fetched by byte ranges of its DASH stream (links from the audio step, then fresh
     * ones); when that fails the whole video is downloaded once. A local video is used as it is.
     */
    File fetchClip(JobRequest job, ShortItem clip, int item, File work, int quality, boolean fast, double[] lead)
            throws Exception {
        if (localVideo != null) {
            lead[0] = clip.start;
            return localVideo;
        }
        // quality 1 fetches 1080p, 3 fetches 480p, anything else 720p, matching outputSize.
        int height = quality == 1 ? 1080 : quality == 3 ? 480 : 720;
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(String detail, float fraction) {
                canceller.throwIfCancelled();
                JobProgressTracker t = tracker;
                // The fetch fraction is capped at 0.99 so the step shows done only once the file
                // is returned.
                if (t != null && fraction >= 0) t.update(item, 1, Math.min(0.99, fraction));
            }
        };
        File window = new File(work, "window_" + item + ".mp4");
        // Two attempts: the links from the audio step, then freshly resolved ones; an attempt
        // without a link is skipped.
        for (int attempt = 0; attempt < 2; attempt++) {
            String videoUrl = null;
            if (attempt == 0) {
                String[] picked = YoutubeDownloader.pickFormats(height, streamInfo);
                if (picked != null) videoUrl = picked[0];
            } else {
                synchronized (this) {
                    // Resolved by the first worker that needs them; the other worker waits on the
                    // lock and reuses the result, including a null one.
                    if (freshUrls == null) freshUrls = YoutubeDownloader.resolveStreamUrls(job.url, height, canceller);
                }
                canceller.throwIfCancelled();
                if (freshUrls != null) videoUrl = freshUrls[0];
            }
            if (videoUrl == null) continue;
            try {
                DashClipResult result = CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(videoUrl), videoUrl,
                        clip.start, clip.end, window, fast, listener);
                // A null result or an empty file counts as a failed attempt and the next one is
                // tried.
                if (result != null && window.length() > 0) {
                    // The fetched window begins at or before the short; e.g. a short at 125.0 s in
                    // a window starting at 120.4 s gives a lead of 4.6 s, and a window starting
                    // later is clamped to 0.
                    lead[0] = Math.max(0.0, clip.start - result.startSeconds);
                    return window;
                }
            } catch (CancelToken.Cancelled c) {
                throw c;
            } catch (Exception e) {
                // A failure caused by a cancel ends the job; other failures are logged and fall
                // through to the next attempt.
                if (canceller.cancelled) throw new CancelToken.Cancelled();
                AppLog.addEntry("Short #" + (item + 1) + ": clip download failed (" + YoutubeDownloader.shortError(e) + ")", false);
            }
        }
        // Streams without a byte index: the whole video, shared by every short.
        synchronized (this) {
            if (fullVideo == null) {
                AppLog.addEntry("Downloading the whole video for the shorts", false);
                TaskHook hook = new TaskHook(canceller, 1) {
                    @Override
                    public void onProgress(int part, float fraction) {
                        JobProgressTracker t = tracker;
                        // Part 0 fills 0 to 0.9 of the fetch step and part 1 the rest, capped at
                        // 0.99; e.g. part 0 at half is 0.45.
                        if (t != null) t.update(item, 1, Math.min(0.99, part == 0 ? fraction * 0.9 : 0.9 + fraction * 0.1));
                    }
                };
                File dir = work.getParentFile();
                fullVideo = YoutubeDownloader.downloadVideo(job.url, dir, quality, fast, hook, canceller)[0];
            }
        }
        // The whole video starts at time 0, so the short's lead is its own start.
        lead[0] = clip.start;
        return fullVideo;
    }

    /**
     * Stage 2 of a short: its frames at 8 per second go through the face workers while FFmpeg is
     * still writing them; with the speech level at each frame and the scene changes, SmartCropper
     * plans the crop. Null (with a note) when tracking fails.
     */
    CropPlan trackFaces(ShortItem clip, int item, File video, double lead, File work, int aspect) throws Exception {
        double duration = clip.duration();
        // One sample per 1/8 s; the small epsilon keeps 30.0 s at 240 frames when floating point
        // gives a hair over 240, while 30.05 s still rounds up to 241.
        int frameCount = Math.max(1, (int) Math.ceil(duration * FACE_FPS - 1e-6));
        File frameDir = new File(work, "frames_" + item);
        frameDir.mkdirs();
        // One or two face workers, half the cores, each with its own landmarker.
        int workers = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
        FaceLandmarker[] landmarkers = new FaceLandmarker[workers];
        JobProgressTracker t = tracker;
        try {
            try {
                // A landmarker that cannot be created is not an error for the job: the short is
                // cropped to the centre instead.
                for (int w = 0; w < workers; w++) landmarkers[w] = FaceUtils.newLandmarker(context);
            } catch (Exception e) {
                warn("Face tracking is not available (" + FaceUtils.describeError(e) + "); short #" + (item + 1)
                        + " is cropped to the centre.");
                return null;
            }
            // extractionDone, errors and the counters are shared with the extractor and the
            // workers; FaceTrackWorker reads frames as FFmpeg writes them and uses extractionDone
            // to tell a missing frame from one not yet written.
            boolean[] extractionDone = new boolean[1];
            Throwable[] errors = new Throwable[1];
            FaceResult[] results = new FaceResult[frameCount];
            float[][] thumbnails = new float[frameCount][];
            int[] frameSize = new int[2];
            int[][] stats = new int[workers][4];
            AtomicInteger frameLimit = new AtomicInteger(frameCount);
            AtomicInteger readProgress = new AtomicInteger(-1);
            AtomicInteger processed = new AtomicInteger();
            AtomicInteger nextChunk = new AtomicInteger();
            Thread extractor = new Thread(() -> {
                try {
                    // Frames are scaled to 360 pixels high with the width kept even, which is the
                    // size face detection and frameSize work at.
                    SharedUtils.runFfmpeg(new String[]{"-y", "-hide_banner", "-ss", num(lead), "-t", num(duration),
                            "-i", video.getAbsolutePath(), "-an", "-sn", "-vf", "fps=" + FACE_FPS + ",scale=-2:360",
                            "-q:v", "4", new File(frameDir, "f%05d.jpg").getAbsolutePath()}, duration, null, canceller);
                } catch (Throwable e) {
                    // The first error from any thread is kept; later ones are dropped, guarded by
                    // the results array's monitor.
                    synchronized (results) {
                        if (errors[0] == null) errors[0] = e;
                    }
                } finally {
                    // Set in finally so the workers stop waiting for frames even when FFmpeg fails
                    // or is cancelled.
                    synchronized (extractionDone) {
                        extractionDone[0] = true;
                    }
                }
            }, "face-frames");
            extractor.start();
            Thread[] threads = new Thread[workers];
            for (int w = 0; w < workers; w++) {
                threads[w] = new Thread(new FaceTrackWorker(landmarkers, w, nextChunk, frameCount, frameLimit, canceller,
                        errors, frameDir, extractionDone, readProgress, results, processed, frameSize, stats, context,
                        thumbnails, new ProgressTracker(t, item), frameCount), "face-track-" + w);
                threads[w].start();
            }
            // The workers are joined before the extractor, and all threads are joined before
            // results are read, so no array is still being written.
            for (Thread thread : threads) thread.join();
            extractor.join();
            Throwable error = errors[0];
            // A cancel during tracking ends the job, while any other error only turns off tracking
            // for this short.
            if (error instanceof CancelToken.Cancelled || canceller.cancelled) throw new CancelToken.Cancelled();
            if (error != null) {
                warn("Face tracking failed on short #" + (item + 1) + " (" + FaceUtils.describeError(error) + ")");
                return null;
            }
            // The samples used are the smaller of frameCount and frameLimit as the workers left
            // it.
            int n = Math.min(frameCount, frameLimit.get());
            // Speech levels are taken for exactly the frames used, so every sample gets one.
            float[] levels = speechLevels(clip.start, n, work, item);
            ArrayList<FaceResult> samples = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // A frame without a result counts as one without faces, so the sample list has no
                // gaps.
                FaceResult r = results[i] != null ? results[i] : new FaceResult(new ArrayList<>(), 0f, 0f);
                // The workers compare frames inside their 16-frame chunk only.
                if (i > 0 && i % 16 == 0 && thumbnails[i - 1] != null && thumbnails[i] != null) {
                    // Chunk edges fall at 16, 32, 48 and so on; e.g. at i = 32 the distance of
                    // thumbnails 31 and 32 becomes the scene value.
                    r.scene = (float) FaceUtils.lumaDistance(thumbnails[i - 1], thumbnails[i]);
                }
                r.face = levels[i];
                samples.add(r);
            }
            CropPlan plan = SmartCropper.planCrop(samples, frameSize[0], frameSize[1], duration, outputAspect(aspect));
            AppLog.addEntry(String.format(Locale.US, "Short #%d faces: %s, %d frames, %.0f%% with a face, %d shots, %d split views",
                    item + 1, plan.ok ? "following" : plan.reason, n, plan.coverage * 100, plan.shotCount,
                    plan.windows == null ? 0 : plan.windows.size()), false);
            if (!plan.ok) warn("Short #" + (item + 1) + ": " + plan.reason + ", so it is cropped to the centre.");
            return plan;
        } finally {
            // Landmarkers are closed and frames deleted on every exit path, including the early
            // null returns.
            for (FaceLandmarker l : landmarkers) if (l != null) l.close();
            deleteTree(frameDir);
        }
    }

    /**
     * The speech level (RMS of the audio, 0-1) over each 1/8 s of the short, one value per face
     * sample: SmartCropper prefers the face that moves while someone speaks.
     */
    float[] speechLevels(double start, int samples, File work, int item) throws Exception {
        float[] levels = new float[samples];
        File wav = new File(work, "level_" + item + ".wav");
        try {
            // Audio for exactly samples / 8 seconds from the short's start, e.g. 240 samples cut
            // 30 s.
            new AudioProcessor(canceller).cutPart(audioFile, start, start + samples / (double) FACE_FPS, wav, 1, 0.0);
            short[] pcm = TranscriptionPipeline.readWavSamples(wav);
            // The step assumes 16,000 samples a second, giving 2,000 PCM samples per face sample
            // at 8 per second.
            int step = 16000 / FACE_FPS;
            for (int i = 0; i < samples; i++) {
                double sum = 0;
                int from = i * step;
                int to = Math.min(pcm.length, from + step);
                for (int k = from; k < to; k++) sum += (double) pcm[k] * pcm[k];
                // RMS divided by 32768 maps full-scale 16-bit audio to 1.0; a sample past the end
                // of the audio gets 0.
                levels[i] = to > from ? (float) (Math.sqrt(sum / (to - from)) / 32768.0) : 0f;
            }
        } finally {
            wav.delete();
        }
        return levels;
    }

    // ---- Add or remove captions (stage 4) ----

    public void addCaptions(JobRequest job, VideoProject project) throws Exception {
        // A request without a style removes captions instead of adding them.
        boolean remove = job.style == null;
        ArrayList<Integer> targets = new ArrayList<>();
        // Indices outside the project's list and null entries are dropped quietly.
        for (Integer i : job.clipIndices) if (i != null && i >= 0 && i < project.clips.size()) targets.add(i);
        double seconds = 0;
        for (int i : targets) seconds += project.clips.get(i).duration();
        synchronized (flags) {
            // Removing only rewires files and gets a flat 1 s; adding costs 5 s plus the render
            // factor per second of short.
            flags.stageEstimate[4] = remove ? 1 : 5 + seconds * COSTS.renderFactor;
        }
        String title = remove ? "Removing captions" : "Adding captions";
        stage(4, 0, title, "");
        File dir = project.projectDir(context);
        // The transcript is read from transcript.json at most once and only for a short whose
        // stored words are missing or stale.
        Transcript transcript = null;
        ClipAiService ai = new ClipAiService(context, canceller);
        String script = scriptOf(job);
        int aspect = AspectUtils.parseAspect(project.aspect);
        CaptionLayout layout = job.layout != null ? job.layout : CaptionSupport.loadCaptionLayout(context, aspect);
        for (int k = 0; k < targets.size(); k++) {
            canceller.throwIfCancelled();
            ShortItem clip = project.clips.get(targets.get(k));
            String label = "Short #" + (clip.index + 1);
            final int done = k;
            final int total = targets.size();
            // Each short is one equal share of the stage, e.g. the third of four starts at 2/4 =
            // 0.5.
            stage(4, k / (double) total, title, label);
            File raw = clip.rawPath == null || clip.rawPath.isEmpty() ? null : new File(clip.rawPath);
            // Projects made before raw copies were kept: an uncaptioned short is its own raw copy.
            if ((raw == null || !raw.isFile()) && clip.captionLang.isEmpty() && clip.file() != null && clip.file().isFile()) {
                raw = clip.file();
                clip.rawPath = raw.getAbsolutePath();
                clip.rawKey = ClipUtils.computeWordsHash(clip);
            }
            if (raw == null || !raw.isFile()) {
                throw new Exception(label + " has no copy without captions left; create the shorts again");
            }
            // Removal needs no encode: the short points back at its raw copy and the captioned
            // file is deleted unless it is that same file.
            if (remove) {
                File old = clip.file();
                clip.outPath = clip.rawPath;
                clip.captionLang = "";
                if (old != null && !old.equals(raw)) old.delete();
                project.save(context);
                continue;
            }
            ArrayList<CaptionSegment> words = null;
            String language = clip.language;
            // Stored words are reused only while their hash still matches the short, so a short
            // whose words changed is read again from the transcript.
            if (clip.alignedWords != null && !clip.alignedWords.isEmpty()
                    && ClipUtils.computeWordsHash(clip).equals(clip.alignedWordsHash)) {
                words = ClipUtils.parseWords(clip.alignedWords);
            }
            if (words == null || words.isEmpty()) {
                if (transcript == null) {
                    String json = VideoProject.readFile(new File(dir, "transcript.json"));
                    if (json == null) throw new Exception("The transcript of this project is missing");
                    transcript = Transcript.fromJson(json);
                }
                words = transcript.getWordsBetween(clip.start, clip.end);
                language = transcript.language;
                clip.alignedWords = wordsJson(words);
                clip.alignedWordsHash = ClipUtils.computeWordsHash(clip);
                clip.language = language;
            }
            ArrayList<CaptionSegment> shown = ClipUtils.convertWords(ai, words, language, script);
            double duration = clip.duration();
            File ass = new File(dir, "captions_tmp.ass");
            Files.write(ass.toPath(), AssGenerator.buildAss(shown, job.style, layout, duration).getBytes(StandardCharsets.UTF_8));
            // A name that would collide with the raw copy gets a time-based name instead, so
            // FFmpeg never writes over its own input.
            File out = new File(dir, "short_" + ClipUtils.computeWordsHash(clip) + "_cc.mp4");
            if (out.equals(raw)) out = new File(dir, "short_" + System.currentTimeMillis() + "_cc.mp4");
            // The raw file's size is kept; when probe finds none the aspect's 720p size is used.
            double[] info = probe(raw);
            int[] size = info[1] > 0 ? new int[]{(int) info[1], (int) info[2]} : outputSize(aspect, 0);
            try {
                slots.acquire();
                try {
                    // Only the video is re-encoded through the ass filter; the audio stream is
                    // copied unchanged.
                    encode(new ArrayList<>(Arrays.asList("-i", raw.getAbsolutePath())), "[0:v]" + assFilter(ass) + "[cap]",
                            new String[]{"[cap]"}, new String[]{"-map", "0:a:0?", "-c:a", "copy"}, new File[]{out},
                            size[0], size[1], duration, f -> stage(4, (done + f) / total, title, label));
                } finally {
                    slots.release();
                }
            } finally {
                ass.delete();
            }
            File old = clip.file();
            clip.outPath = out.getAbsolutePath();
            clip.captionLang = CaptionSupport.languageName(script);
            // The old captioned file is deleted only when it is neither the raw copy nor the new
            // output.
            if (old != null && !old.equals(raw) && !old.equals(out)) old.delete();
            project.save(context);
        }
        // One credit per project: a project that has already paid, a PRO user or a removal does
        // not spend one.
        if (!remove && !targets.isEmpty() && !project.captionsPaid && !CaptionSupport.hasPremium(context)
                && spendCredit(context, "caption_credits")) {
            project.captionsPaid = true;
        }
        project.save(context);
        stage(4, 1, title, "");
    }

    // ---- Encoding ----

    /**
     * The filter graph that frames [0:v] as a w x h short at 30 fps, ending in [base]. With a crop
     * plan (face tracking) the crop follows the plan's centre frame by frame (sendcmd) and the
     * plan's split views stack two crops; otherwise frame decides: FILL crops the middle, FIT adds
     * bars, BLUR fits the video over a blurred, filled copy.
     */
    static String frameGraph(FrameMode frame, CropPlan plan, int w, int h, File work, int item) throws Exception {
        String fit = "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease";
        String fill = "scale=" + w + ":" + h + ":force_original_aspect_ratio=increase,crop=" + w + ":" + h;
        // Timestamps start at zero and the frame rate is fixed at 30, which the sendcmd times
        // below and the overlay times rely on.
        String in = "[0:v]setpts=PTS-STARTPTS,fps=30,";
        if (plan != null && plan.centers != null && plan.centers.length > 0) {
            File cmds = new File(work, "crop_" + item + ".cmd");
            // The crop width as a fraction of the input width, at most the whole frame.
            double frac = Math.min(1.0, plan.frac);
            StringBuilder sb = new StringBuilder();
            String last = null;
            for (int k = 0; k < plan.centers.length; k++) {
                // x is the left edge as a fraction of the input width; repeated values are skipped
                // so the command file holds only changes.
                String x = String.format(Locale.US, "%.5f", SmartCropper.halfWidthStart(plan.centers[k], frac) * (1 - frac));
                if (!x.equals(last)) {
                    // Centre k takes effect at k/30 s, e.g. k = 45 at 1.5000 s, as one command to
                    // the crop named main.
                    sb.append(String.format(Locale.US, "%.4f crop@main x iw*%s;\n", k / 30.0, x));
                    last = x;
                }
            }
            Files.write(cmds.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            ArrayList<CropWindow> windows = plan.windows == null ? new ArrayList<>() : plan.windows;
            StringBuilder g = new StringBuilder(in);
            // One branch for the main crop and two per split view, e.g. two windows give split=5
            // with outputs [m][a0][b0][a1][b1].
            g.append("split=").append(1 + 2 * windows.size()).append("[m]");
            for (int j = 0; j < windows.size(); j++) g.append("[a").append(j).append("][b").append(j).append(']');
            // The width is rounded down to an even number of pixels; x starts at 0 until the first
            // command moves it.
            g.append(";[m]sendcmd=f=").append(filterPath(cmds)).append(",crop@main=w=trunc(iw*")
                    .append(String.format(Locale.US, "%.5f", frac)).append("/2)*2:h=ih:x=0:y=0,").append(fill)
                    .append(",setsar=1[s0]");
            // Each split half is half the height rounded down to even, e.g. 1280 gives 640 and 854
            // gives 426.
            int half = h / 2 / 2 * 2;
            for (int j = 0; j < windows.size(); j++) {
                CropWindow cw = windows.get(j);
                g.append(';').append(windowCrop("[a" + j + "]", cw, cw.leftX, cw.leftY, w, half)).append("[t").append(j).append(']');
                g.append(';').append(windowCrop("[b" + j + "]", cw, cw.rightX, cw.rightY, w, half)).append("[u").append(j).append(']');
                g.append(";[t").append(j).append("][u").append(j).append("]vstack,scale=").append(w).append(':').append(h)
                        .append(",setsar=1[v").append(j).append(']');
                // Each split view is laid over the running result only between its start and end,
                // chaining [s0] to [s1] and onward; commas inside the expression are escaped for
                // the graph.
                g.append(";[s").append(j).append("][v").append(j).append("]overlay=0:0:enable='between(t\\,")
                        .append(num(cw.start)).append("\\,").append(num(cw.end)).append(")'[s").append(j + 1).append(']');
            }
            // null only renames the last result to [base], which the callers expect.
            g.append(";[s").append(windows.size()).append("]null[base]");
            return g.toString();
        }
        switch (frame) {
            case FILL:
                return in + fill + ",setsar=1[base]";
            case FIT:
                return in + fit + ",pad=" + w + ":" + h + ":(ow-iw)/2:(oh-ih)/2:black,setsar=1[base]";
            default:
                // The blurred, filled copy is the background and the fitted video is centred on
                // top of it.
                return in + "split=2[bg][fg];[bg]" + fill + ",boxblur=20:2[bl];[fg]" + fit
                        + "[fi];[bl][fi]overlay=(W-w)/2:(H-h)/2,setsar=1[base]";
        }
    }

    /** One half of a split view: the window around (cx, cy), as fractions of the frame, scaled to w x h. */
    static String windowCrop(String input, CropWindow cw, double cx, double cy, int w, int h) {
        // The window's left and top edges are its centre minus half its size, clamped at 0, e.g. a
        // centre of 0.3 with width 0.4 gives 0.1; crop sizes are rounded down to even pixels.
        return String.format(Locale.US, "%scrop=w=trunc(iw*%.5f/2)*2:h=trunc(ih*%.5f/2)*2:x=iw*%.5f:y=ih*%.5f,scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d",
                input, cw.width, cw.height, Math.max(0, cx - cw.width / 2), Math.max(0, cy - cw.height / 2), w, h, w, h);
    }

    /**
     * Runs one render with the encoder MediaHelper picks for w x h. A hardware encoder whose run
     * fails or whose output does not play back (Pipeline.HwException) is excluded and the render
     * runs again with the next choice, in the end the software encoder.
     */
    void encode(ArrayList<String> inputs, String graph, String[] labels, String[] audio, File[] outs, int w, int h,
                double duration, DoubleConsumer progress) throws Exception {
        // Loops until one encoder's output is saved; a failure with the software encoder is thrown
        // instead of retried.
        while (true) {
            EncoderChoice enc = MediaHelper.findVideoEncoder(w, h);
            File[] tmp = new File[outs.length];
            // Output goes to tmp_ files first, so a failed or unplayable render never replaces an
            // existing short.
            for (int k = 0; k < outs.length; k++) tmp[k] = new File(outs[k].getParentFile(), "tmp_" + outs[k].getName());
            ArrayList<String> args = new ArrayList<>(Arrays.asList("-y", "-hide_banner"));
            args.addAll(inputs);
            args.add("-filter_complex");
            args.add(graph);
            // Each output gets its own map, audio and codec options, all with 30 fps, a keyframe
            // every 60 frames and the index moved to the front.
            for (int k = 0; k < outs.length; k++) {
                args.add("-map");
                args.add(labels[k]);
                args.addAll(Arrays.asList(audio));
                args.addAll(videoCodecArgs(enc, w, h));
                args.addAll(Arrays.asList("-r", "30", "-g", "60", "-movflags", "+faststart", "-t", num(duration),
                        tmp[k].getAbsolutePath()));
            }
            try {
                try {
                    SharedUtils.runFfmpeg(args.toArray(new String[0]), duration, progress, canceller);
                } catch (MediaRunner.Failed failed) {
                    // A software run that fails is a real failure; a hardware one becomes
                    // HwException so the loop tries another encoder.
                    if (!enc.available) throw failed;
                    throw new Pipeline.HwException("hardware encoder failed: " + failed.getMessage());
                }
                if (enc.available) {
                    for (File f : tmp) checkPlayback(f);
                }
                for (int k = 0; k < outs.length; k++) {
                    outs[k].delete();
                    if (!tmp[k].renameTo(outs[k])) throw new Exception("Could not save " + outs[k].getName());
                }
                return;
            } catch (Pipeline.HwException e) {
                AppLog.addEntry("Encoder " + enc.describe() + ": " + e.getMessage() + "; trying the next one", true);
                // The choice cache is cleared so MediaHelper picks again without the excluded
                // encoder.
                if (enc.codecName != null) EncoderCache.excluded.add(enc.codecName);
                EncoderCache.choices.clear();
                if (enc.codecName == null) {
                    // An unnamed hardware choice cannot be excluded by name: this size goes software.
                    EncoderChoice software = new EncoderChoice();
                    software.available = false;
                    software.pixelFormat = "yuv420p";
                    software.detail = "hardware encoder failed";
                    // The cache key packs the size into one long, width shifted 20 bits above
                    // height, e.g. 720x1280 gives 720 * 1,048,576 + 1280.
                    EncoderCache.choices.put((long) w << 20 | h, software);
                }
            } finally {
                // Temporary files are removed whether the run succeeded (already renamed away) or
                // failed.
                for (File f : tmp) f.delete();
            }
        }
    }

    /** Encoder options: the phone's H.264 hardware encoder (MediaCodec) at a size-based rate, or libx264. */
    static List<String> videoCodecArgs(EncoderChoice enc, int w, int h) {
        ArrayList<String> a = new ArrayList<>();
        if (!enc.available) {
            // The software path ignores the size: quality is set by CRF 22 instead of a bitrate.
            a.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-crf", "22", "-profile:v", "high",
                    "-pix_fmt", "yuv420p"));
            return a;
        }
        long pixels = (long) w * h;
        // 1080x1920 has 2,073,600 pixels and gets 9,000 kbps, 720x1280 gets 5,000, and 480x854
        // (409,920 pixels) gets 3,000, before the encoder's own limits clamp it.
        int kbps = pixels >= 1920L * 1080 ? 9000 : pixels >= 1280L * 720 ? 5000 : 3000;
        if (enc.maxBitrateKbps > 0) kbps = Math.min(kbps, enc.maxBitrateKbps);
        if (enc.minBitrateKbps > 0) kbps = Math.max(kbps, enc.minBitrateKbps);
        a.addAll(Arrays.asList("-c:v", "h264_mediacodec"));
        if (enc.codecName != null) a.addAll(Arrays.asList("-codec_name", enc.codecName));
        if (enc.bitrateMode != null) a.addAll(Arrays.asList("-bitrate_mode", enc.bitrateMode));
        a.addAll(Arrays.asList("-b:v", kbps + "k"));
        if (enc.profile != null) a.addAll(Arrays.asList("-profile:v", enc.profile));
        a.addAll(Arrays.asList("-pix_fmt", enc.pixelFormat == null ? "yuv420p" : enc.pixelFormat));
        return a;
    }

    /** Decodes the first seconds of a hardware-encoded file; one that does not decode throws HwException. */
    void checkPlayback(File file) throws Pipeline.HwException {
        // A missing file or one under 1 KB cannot hold playable video and fails without decoding.
        if (!file.isFile() || file.length() < 1024) throw new Pipeline.HwException();
        try {
            // -xerror stops at the first decoding error, and only the first 3 s of the video
            // stream are decoded to the null output.
            SharedUtils.runFfmpeg(new String[]{"-hide_banner", "-v", "error", "-xerror", "-i", file.getAbsolutePath(),
                    "-map", "0:v:0", "-t", "3", "-f", "null", "-"}, 0, null, canceller);
        } catch (MediaRunner.Failed e) {
            throw new Pipeline.HwException();
        }
    }

    /** The ass filter for a subtitle file, with the caption fonts SharedUtils copied out of the assets. */
    String assFilter(File ass) {
        File fonts = SharedUtils.fontDir;
        // The font folder is set up on first use; if that fails the filter runs without fontsdir.
        if (fonts == null) {
            try {
                SharedUtils.initialize(context);
                fonts = SharedUtils.fontDir;
            } catch (Exception e) {
                AppLog.addEntry("Caption fonts: " + e.getMessage(), true);
            }
        }
        return "ass=filename=" + filterPath(ass) + (fonts != null ? ":fontsdir=" + filterPath(fonts) : "");
    }

    /** A path as a filter option inside a filter graph: escaped for the option, then for the graph. */
    static String filterPath(File file) {
        // A ':' becomes \: for the option and then \\: for the graph, since the graph parser
        // strips one level of backslashes before the filter reads its options.
        String option = file.getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'").replace(":", "\\:");
        return option.replace("\\", "\\\\").replace("'", "\\'").replace("[", "\\[").replace("]", "\\]")
                .replace(",", "\\,").replace(";", "\\;");
    }

    /** Output width and height: 9:16, 1:1 or 16:9 (aspect 1-3) with a short side of 1080 (quality 1), 480 (3) or 720. */
    static int[] outputSize(int aspect, int quality) {
        // The long side is twice the rounded half of 16/9 of the short side, so it is always even:
        // 720 gives 1280, 1080 gives 1920, 480 gives 854.
        int shortSide = quality == 1 ? 1080 : quality == 3 ? 480 : 720;
        int longSide = Math.round(shortSide * 16f / 9f / 2f) * 2;
        if (aspect == 2) return new int[]{shortSide, shortSide};
        if (aspect == 3) return new int[]{longSide, shortSide};
        return new int[]{shortSide, longSide};
    }

    /**
     * Width over height for SmartCropper: 1.0 for square, 16/9 for landscape, 0.5625 (9:16)
     * otherwise.
     */
    static double outputAspect(int aspect) {
        return aspect == 2 ? 1.0 : aspect == 3 ? 16.0 / 9.0 : 0.5625;
    }

    /** The chosen video quality: 1 (1080p) only with HD access, else 0 (auto, 720p), 2 (720p) or 3 (480p). */
    int effectiveQuality() {
        int q = CaptionSupport.getAppPrefs(context).getInt("video_quality", 0);
        if (q == 1 && !CaptionSupport.hasHdAccess(context)) q = 0;
        // Stored 1 without HD access, 0 and 2 all come out as 2; only 1 and 3 are returned as
        // stored.
        return q == 1 || q == 3 ? q : 2;
    }

    /**
     * The request's script wins; an empty or missing one falls back to the script saved in the
     * app's settings.
     */
    String scriptOf(JobRequest job) {
        return job.script != null && !job.script.isEmpty() ? job.script : CaptionSupport.getCaptionScript(context);
    }

    // ---- Progress ----

    /**
     * Reports stage index (0-4) at fraction (0-1, below 0 unknown) with a status and detail line.
     * Moving to a later stage ends the earlier one. Called from several threads.
     */
    public void stage(int index, double fraction, String status, String detail) {
        boolean moved;
        synchronized (flags) {
            long now = System.currentTimeMillis();
            // A report for an earlier stage, such as a late callback from a worker, is ignored.
            if (index < flags.stageIndex) return;
            moved = index > flags.stageIndex;
            if (moved) {
                int old = flags.stageIndex;
                // The stage being left is marked complete; its end time is kept if it was already
                // set.
                flags.stageFraction[old] = 1.0;
                if (flags.stageEndedAt[old] <= 0) flags.stageEndedAt[old] = now;
                flags.stageIndex = index;
                flags.stageStartedAt[index] = now;
                flags.stageEndedAt[index] = 0;
            }
            // Negative fractions all become -1 (unknown), and fractions above 1 are capped.
            flags.stageFraction[index] = fraction < 0 ? -1.0 : Math.min(1.0, fraction);
            if (status != null) flags.statusLine = status;
            if (detail != null) flags.detailLine = detail;
        }
        // Stage changes and completions are posted at once; other reports may be throttled by
        // publish.
        publish(moved || fraction >= 1.0);
    }

    /** Recomputes the estimate and percent, and tells the listeners (at most four times a second unless forced). */
    void publish(boolean force) {
        long now = System.currentTimeMillis();
        synchronized (flags) {
            double left = remainingSeconds(flags, tracker, now);
            double elapsed = Math.max(0, (now - flags.startedAt) / 1000.0);
            flags.remainingSeconds = left;
            flags.progressDone = elapsed;
            flags.progressTotal = elapsed + left;
            // e.g. 30 s spent and 90 s left gives 25 percent; the percent never goes down and
            // stays at 99 until the job's end is reported elsewhere.
            int percent = elapsed + left > 0 ? (int) Math.floor(100 * elapsed / (elapsed + left)) : 0;
            flags.percent = Math.max(flags.percent, Math.min(99, percent));
            if (!force && now - lastPostAt < 250) return;
            lastPostAt = now;
            // The post runs the listeners on the flags' handler thread, not on the reporting
            // thread.
            flags.handler.post(new DispatchRunnable(flags, 9));
        }
    }

    /**
     * Seconds the job still needs: the current stage's rest, at the pace measured so far once it is
     * a tenth done (else by its typical length), plus the typical length of every later stage that
     * is not skipped. While shorts render, the tracker's simulation replaces stage 3's part.
     */
    public static double remainingSeconds(FeatureFlags f, JobProgressTracker tracker, long now) {
        double left = 0;
        int current = f.stageIndex;
        // A current stage of -1 (none yet) starts the sum at stage 0.
        for (int i = Math.max(0, current); i < 5; i++) {
            if (f.stageSkipped[i]) continue;
            double typical = Math.max(0, f.stageEstimate[i]);
            if (i > current) {
                left += typical;
            } else if (i == 3 && tracker != null) {
                left += tracker.estimateRemainingSeconds(now);
            } else {
                double fraction = f.stageFraction[i];
                long started = f.stageStartedAt[i];
                double spent = started > 0 ? Math.max(0, (now - started) / 1000.0) : 0;
                // With a known fraction of at least 0.1 the pace so far extrapolates, e.g. 20 s
                // spent at 0.25 leaves 20 * 0.75 / 0.25 = 60 s.
                if (fraction >= 0.1 && fraction < 1 && spent > 0) left += spent * (1 - fraction) / fraction;
                else if (fraction >= 0) left += typical * (1 - Math.min(1, fraction));
                else left += Math.max(typical * 0.25, typical - spent);
            }
        }
        return left;
    }

    /**
     * Called from workers as well as the job thread, hence the lock on the list; each note also
     * goes to the app log.
     */
    void warn(String note) {
        synchronized (warnings) {
            warnings.add(note);
        }
        AppLog.addEntry(note, false);
    }

    // ---- Credits ----

    /** Spends one credit of an ad-granted feature ("caption_credits", "face_track_credits"); false when none is left. */
    public static boolean spendCredit(Context context, String key) {
        // The class lock keeps two jobs from both reading the same count; e.g. 3 left becomes 2
        // and true, and 0 stays 0 with false.
        synchronized (CaptionSupport.class) {
            SharedPreferences prefs = CaptionSupport.getAppPrefs(context);
            int left = prefs.getInt(key, 0);
            if (left <= 0) return false;
            prefs.edit().putInt(key, left - 1).apply();
            return true;
        }
    }

    // ---- Helpers ----

    /** The two-letter code of a YouTube audio track language ("en-US" gives "en"); "" for the default track. */
    static String languageCode(String audioLang) {
        if (audioLang == null) return "";
        String code = audioLang.trim().toLowerCase(Locale.US);
        int dash = code.indexOf('-');
        if (dash > 0) code = code.substring(0, dash);
        // Codes that are not two letters after the cut, such as "fil", give "" as well; a leading
        // dash is not treated as a separator.
        return code.length() == 2 ? code : "";
    }

    /** The words as the transcript stores them: a JSON array of {word, start, end[, group]}. */
    static String wordsJson(List<CaptionSegment> words) {
        JSONArray array = new JSONArray();
        try {
            for (CaptionSegment w : words) {
                JSONObject o = new JSONObject().put("word", w.text).put("start", w.start).put("end", w.end);
                // A group below 0 means no group and is left out of the object.
                if (w.group >= 0) o.put("group", w.group);
                array.put(o);
            }
        } catch (Exception ignored) {
        }
        return array.toString();
    }

    /**
     * Length in seconds and video width and height of a media file, from FFmpeg's summary of its
     * input ("Duration: 00:01:02.50", "Video: h264 ..., 720x1280"); 0 for what is not there.
     */
    static double[] probe(File file) {
        // FFmpeg run with an input and no output ends in an error, but its log still holds the
        // input summary that is parsed below.
        FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-hide_banner", "-i", file.getAbsolutePath()});
        String log = String.valueOf(session.getAllLogsAsString());
        double[] out = new double[3];
        Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)").matcher(log);
        // e.g. "Duration: 00:01:02.50" gives 0 * 3600 + 1 * 60 + 2.5 = 62.5 s.
        if (m.find()) out[0] = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
        // The first video stream line's first WxH of 2 to 5 digits each is taken as the size.
        m = Pattern.compile("Video: [^\\n]*?, (\\d{2,5})x(\\d{2,5})").matcher(log);
        if (m.find()) {
            out[1] = Integer.parseInt(m.group(1));
            out[2] = Integer.parseInt(m.group(2));
        }
        return out;
    }

    /**
     * Three decimals with Locale.US, so FFmpeg always gets a dot as the decimal sign; e.g. 12.3456
     * gives "12.346".
     */
    static String num(double v) {
        return String.format(Locale.US, "%.3f", v);
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and the path is just deleted.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
