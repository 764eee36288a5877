package com.draronia.shortsmaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.CaptionSegment;
import app.ui.CaptionSupport;
import app.ui.ClipSuggestion;
import app.ui.EncoderCache;
import app.ui.EncoderChoice;
import app.ui.FeatureFlags;
import app.ui.JobRequest;
import app.ui.ShortItem;
import app.ui.Transcript;
import app.ui.TranscriptLine;

/** The rules the runner's jobs rest on: progress and estimate, the AI picks kept, credits, encoder fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JobRunnerRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void estimatesTimeLeftFromPaceAndTypicalStageLengths() {
        FeatureFlags f = new FeatureFlags();
        long now = 1_000_000;
        Arrays.fill(f.stageEstimate, 20);
        f.stageSkipped[4] = true;
        f.stageIndex = 1;
        f.stageStartedAt[1] = now - 10_000;
        // A quarter done in 10 s: 30 s more, then 20 s for each of stages 2 and 3; stage 4 is skipped.
        f.stageFraction[1] = 0.25;
        assertEquals(70, JobRunner.remainingSeconds(f, null, now), 1e-6);
        // Under a tenth done the pace is not trusted yet: the typical length's rest.
        f.stageFraction[1] = 0.05;
        assertEquals(19 + 40, JobRunner.remainingSeconds(f, null, now), 1e-6);
        // Unknown progress: the typical length less the time spent, but at least a quarter of it.
        f.stageFraction[1] = -1;
        assertEquals(10 + 40, JobRunner.remainingSeconds(f, null, now), 1e-6);
        f.stageStartedAt[1] = now - 60_000;
        assertEquals(5 + 40, JobRunner.remainingSeconds(f, null, now), 1e-6);
    }

    @Test
    public void stagesMoveForwardOnlyAndPercentNeverFalls() {
        JobRequest job = new JobRequest();
        job.kind = 1;
        assertTrue(ProcessingService.startJob(context, job));
        FeatureFlags f = FeatureFlags.INSTANCE;
        Arrays.fill(f.stageEstimate, 10);
        JobRunner run = new JobRunner(context);
        run.stage(0, 0.5, "Downloading audio", "1 MB");
        run.stage(2, 0.1, "Finding the best moments", "");
        assertEquals(2, f.stageIndex);
        // The stage left behind is done and ended; the one jumped over keeps its state.
        assertEquals(1.0, f.stageFraction[0], 0);
        assertTrue(f.stageEndedAt[0] > 0);
        assertEquals(f.stageEndedAt[0], f.stageStartedAt[2], 50);
        int percent = f.percent;
        run.stage(1, 0.9, "Transcribing speech", "late report");
        assertEquals(2, f.stageIndex);
        assertEquals("Finding the best moments", f.statusLine);
        // A longer estimate later in the job lowers the share done, but not the percent shown.
        f.stageEstimate[3] = 100_000;
        run.stage(2, 0.2, "Finding the best moments", "");
        assertTrue(f.remainingSeconds > 1000);
        assertEquals(percent, f.percent);
        f.finish(3, null);
    }

    @Test
    public void keepsTheBestStandaloneCleanNonOverlappingPicks() {
        Transcript t = new Transcript();
        t.language = "en";
        String[] lines = {"Why is saving so hard?", "Because nobody tracks spending.", "Here is the fix.",
                "Write every purchase down.", "That shit adds up fast.", "It really does hurt.", "Then set a budget.",
                "And keep it every week."};
        for (int i = 0; i < lines.length; i++) {
            t.segments.add(new TranscriptLine(lines[i], i * 15.0, i * 15.0 + 14.5));
            String[] words = lines[i].split(" ");
            double each = 14.5 / words.length;
            for (int k = 0; k < words.length; k++) {
                t.words.add(new CaptionSegment(words[k], i * 15.0 + k * each, i * 15.0 + (k + 1) * each - 0.1));
            }
        }
        ArrayList<ClipSuggestion> found = new ArrayList<>(Arrays.asList(
                pick(0, 1, 90, false, true), // best pick: kept even though the AI heard swearing
                pick(2, 4, 85, true, false), // needs context
                pick(1, 2, 80, false, false), // overlaps the best pick
                pick(2, 3, 75, false, false),
                pick(4, 5, 70, false, false), // a swear word in its words, not the best pick
                pick(6, 7, 65, false, false)));
        ArrayList<ShortItem> kept = JobRunner.selectClips(found, t, 2, 120, true);
        assertEquals(2, kept.size());
        assertEquals(0, kept.get(0).start, 0.2);
        assertEquals(29.5, kept.get(0).end, 0.6);
        assertEquals("Contains swear words", kept.get(0).note);
        assertEquals(30, kept.get(1).start, 0.2);
        assertEquals(1, kept.get(1).index);
        assertEquals(40, kept.get(1).minLength, 0);
        assertEquals("Here is the fix.", kept.get(1).hook);
        // A third short is the last clean pick.
        assertEquals(90, JobRunner.selectClips(found, t, 3, 120, false).get(2).start, 0.2);
    }

    static ClipSuggestion pick(int startLine, int endLine, int score, boolean needsContext, boolean profanity) {
        ClipSuggestion s = new ClipSuggestion();
        s.startLine = startLine;
        s.endLine = endLine;
        s.start = startLine * 15.0;
        s.end = endLine * 15.0 + 14.5;
        s.score = score;
        s.needsContext = needsContext;
        s.hasProfanity = profanity;
        s.title = "Pick " + score;
        return s;
    }

    @Test
    public void spendsOneCreditPerUseUntilNoneAreLeft() {
        CaptionSupport.getAppPrefs(context).edit().putInt("face_track_credits", 2).apply();
        assertTrue(JobRunner.spendCredit(context, "face_track_credits"));
        assertTrue(JobRunner.spendCredit(context, "face_track_credits"));
        assertFalse(JobRunner.spendCredit(context, "face_track_credits"));
        assertEquals(0, CaptionSupport.getAppPrefs(context).getInt("face_track_credits", -1));
        assertFalse(CaptionSupport.hasFaceTrackAccess(context));
    }

    @Test
    public void fallsBackFromAFailingHardwareEncoder() throws Exception {
        File dir = Files.createTempDirectory("enc").toFile();
        // A hardware encoder that refuses its settings, as the one picked for 320x240.
        EncoderChoice bad = new EncoderChoice();
        bad.available = true;
        bad.codecName = "c2.vendor.avc.encoder";
        bad.profile = "bogus";
        bad.pixelFormat = "nv12";
        EncoderCache.choices.put(320L << 20 | 240, bad);
        File out = new File(dir, "out.mp4");
        JobRunner run = new JobRunner(context);
        run.encode(new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30", "-f", "lavfi", "-i", "sine")),
                "[0:v]null[v]", new String[]{"[v]"}, new String[]{"-map", "1:a", "-c:a", "aac"}, new File[]{out}, 320, 240, 1.0, null);
        assertTrue(out.length() > 1000);
        assertTrue(EncoderCache.isExcluded("c2.vendor.avc.encoder"));
        assertFalse(EncoderCache.choices.get(320L << 20 | 240) == bad);
        assertEquals(1, dir.list().length);
    }
}
