/*
 * Runs whole jobs the way the app starts them: ProcessingService.startJob, then the service
 * created and started by hand under Robolectric, with YoutubeService and AiService on one local
 * HttpServer. runThroughService polls FeatureFlags until the run has ended, idling the main looper
 * so notifications and listeners fire, and can cancel at a chosen stage through either the
 * notification action or the Stop button. Each test checks the final state, the files made and
 * probed with ffprobe, spent credits, saved project data and notification titles. setUp gives
 * every test new media, keys and one credit of each kind.
 */
package com.draronia.shortsmaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import app.ui.CaptionStyles;
import app.ui.CaptionSupport;
import app.ui.FeatureFlags;
import app.ui.FrameMode;
import app.ui.JobRequest;
import app.ui.ShortItem;
import app.ui.StopProcessingListener;
import app.ui.VideoProject;
import standin.AiService;
import standin.Media;
import standin.YoutubeService;

/** The runner's jobs, each through ProcessingService as the app starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JobRunnerJobsTest {
    /**
     * The video id the local YouTube handler serves; it is also the local media file's name.
     */
    static final String ID = "talkAbout01";
    static final String TALK = "Why do most people never save any money? Because they never look at what they spend. "
            + "Write down every purchase for one whole month. You will find small leaks everywhere.";

    final Context context = RuntimeEnvironment.getApplication();
    final FeatureFlags flags = FeatureFlags.INSTANCE;
    HttpServer server;
    File media;
    /** The last title of the progress notification seen while the job ran. */
    String progressTitle;

    @Before
    public void setUp() throws Exception {
        // Screens left by other test classes in this sandbox would still react to the job.
        flags.listeners.clear();
        media = Files.createTempDirectory("jobs").toFile();
        // Makes 20 s of "en" media of TALK under the id, which the local handler serves.
        Media.make(media, ID, "Money talk", 20, "en", TALK);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        YoutubeService.register(server, media);
        AiService.register(server);
        server.start();
        // Both handlers share one server, so one hosts value covers both services.
        System.setProperty("shortsmaker.hosts", "http://127.0.0.1:" + server.getAddress().getPort());
        String key = UUID.randomUUID().toString().replace("-", "");
        CaptionStyles.Companion.saveEncryptedPref(context, CaptionSupport.GEMINI_KEY, "AIza" + (key + key).substring(0, 35));
        CaptionStyles.Companion.saveEncryptedPref(context, CaptionSupport.GROQ_KEY, "gsk_" + key + key.substring(0, 20));
        // One credit of each, enough for a single captioned, face-tracked job.
        prefs().edit().putInt("caption_credits", 1).putInt("face_track_credits", 1).apply();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("shortsmaker.hosts");
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    SharedPreferences prefs() {
        return CaptionSupport.getAppPrefs(context);
    }

    /** Starts the job as the app does and runs the service until it has posted its done step. */
    void runThroughService(JobRequest job, int cancelAtStage) throws Exception {
        // startJob must accept the job and mark job_alive before the service has run.
        assertTrue(ProcessingService.startJob(context, job));
        assertTrue(prefs().getBoolean("job_alive", false));
        // The service is created and started by hand; the loop below then follows the run through
        // FeatureFlags.
        Robolectric.buildService(ProcessingService.class).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 300_000;
        // The run is over only when FeatureFlags no longer reports it running and the service has
        // let go of activeRun.
        while (flags.isRunning() || ProcessingService.activeRun != null) {
            assertTrue("job did not end", System.currentTimeMillis() < deadline);
            // The cancel is sent on each poll while the stage matches; -1 matches no stage.
            if (flags.stageIndex == cancelAtStage && flags.isRunning()) {
                // Odd stages are cancelled from the notification's Cancel action, even ones as the Stop button does.
                if (cancelAtStage % 2 == 1) {
                    Robolectric.buildService(ProcessingService.class).get().onStartCommand(
                            new Intent(context, ProcessingService.class).setAction("com.draronia.shortsmaker.CANCEL"), 0, 2);
                } else {
                    new StopProcessingListener().onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
            // Idling runs work posted to the main thread, such as notification updates and
            // listener calls.
            shadowOf(Looper.getMainLooper()).idle();
            Notification progress = notifications().getNotification(1001);
            // The title is read on each poll, so the last progress title seen is kept.
            if (progress != null) progressTitle = progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            Thread.sleep(50);
        }
        // A short wait and one more idle let the final posts land before job_alive is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("job_alive", true));
    }

    JobRequest link() {
        JobRequest job = new JobRequest();
        job.kind = 1;
        job.url = "https://www.youtube.com/watch?v=" + ID;
        job.title = "Money talk";
        job.count = 1;
        job.category = 1;
        job.frame = FrameMode.BLUR;
        job.aspect = 1;
        return job;
    }

    @Test
    public void createsCaptionedFaceTrackedShortFromLinkAndChangesItsCaptions() throws Exception {
        JobRequest job = link();
        job.faceTrack = true;
        job.style = CaptionStyles.defaultStyle();
        job.layout = CaptionSupport.loadCaptionLayout(context, 1);
        job.script = "roman";
        runThroughService(job, -1);

        // The error text is the failure message, so a failed run shows why.
        assertEquals(flags.errorText, 3, flags.state);
        VideoProject project = flags.project;
        assertEquals(1, project.clips.size());
        ShortItem clip = project.clips.get(0);
        // A "roman" script on this talk is labelled Hinglish.
        assertEquals("Hinglish", clip.captionLang);
        // rawPath is the uncaptioned file and outPath the captioned one, so they must differ.
        assertNotEquals(clip.rawPath, clip.outPath);
        // Both files play as 720x1280 shorts of the clip's length.
        for (String path : new String[]{clip.outPath, clip.rawPath}) {
            double[] info = probe(new File(path));
            assertEquals(720, info[0], 0);
            assertEquals(1280, info[1], 0);
            // The length must match the clip to within 0.2 s.
            assertEquals(clip.duration(), info[2], 0.2);
        }
        // The saved project reads back the same; sources of this newest project stay.
        VideoProject saved = VideoProject.loadProject(project.projectDir(context));
        assertEquals(clip.outPath, saved.clips.get(0).outPath);
        assertTrue(new File(project.projectDir(context), "transcript.json").isFile());
        // The work folder is removed once the job ends.
        assertFalse(new File(project.projectDir(context), "work").exists());
        assertTrue(project.podcast);
        // No faces in the test pattern: the note says so and the short is cropped to the centre.
        assertTrue(flags.notes, flags.notes.contains("no faces found"));
        // One ad credit of each feature was used; captions stay editable for this project.
        assertTrue(project.captionsPaid);
        assertEquals(0, prefs().getInt("caption_credits", -1));
        assertEquals(0, prefs().getInt("face_track_credits", -1));
        // Only stage 4 was skipped, and each of stages 1 to 3 started no earlier than the one
        // before it ended.
        for (int i = 0; i < 5; i++) assertTrue(flags.stageSkipped[i] == (i == 4));
        for (int i = 1; i < 4; i++) assertTrue(flags.stageStartedAt[i] >= flags.stageEndedAt[i - 1]);
        // The progress title ends in a whole percentage.
        assertTrue(progressTitle, progressTitle.matches("Creating shorts \u2022 \\d+%"));
        Notification done = notifications().getNotification(1002);
        assertEquals("\u2728 1 short is ready", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Captions off: the uncaptioned short is back and the captioned file is gone.
        File captioned = new File(clip.outPath);
        JobRequest remove = new JobRequest();
        // A caption job on clip 0 with no style turns its captions off.
        remove.kind = 2;
        remove.clipIndices.add(0);
        runThroughService(remove, -1);
        assertEquals(3, flags.state);
        assertEquals(clip.rawPath, clip.outPath);
        assertEquals("", clip.captionLang);
        assertFalse(captioned.exists());
        assertEquals("\u2728 Captions removed", notifications().getNotification(1002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Captions on again, in English: no credit is needed for a paid project.
        JobRequest add = new JobRequest();
        add.kind = 2;
        add.style = CaptionStyles.defaultStyle();
        add.script = "en";
        add.clipIndices.add(0);
        runThroughService(add, -1);
        assertEquals(3, flags.state);
        assertEquals("English", clip.captionLang);
        assertTrue(new File(clip.outPath).isFile());
        assertNotEquals(clip.rawPath, clip.outPath);
        // captionsPaid was set by the first job, so adding captions again spends nothing.
        assertEquals(0, prefs().getInt("caption_credits", -1));
    }

    @Test
    public void createsShortFromLocalVideoAndCancelsAtEachStage() throws Exception {
        JobRequest job = link();
        job.url = null;
        // Points at the same media file, read as a local video instead of a link.
        job.localUri = Uri.fromFile(new File(media, ID + ".mp4"));
        job.frame = FrameMode.FIT;
        job.aspect = 2;
        runThroughService(job, -1);
        assertEquals(flags.errorText, 3, flags.state);
        VideoProject project = flags.project;
        assertTrue(project.isLocal());
        // The probed length must be the 20 s made in setUp, within half a second.
        assertEquals(20, project.duration, 0.5);
        ShortItem clip = project.clips.get(0);
        // With no captions the output is the raw file itself.
        assertEquals(clip.rawPath, clip.outPath);
        double[] info = probe(clip.file());
        assertEquals(720, info[0], 0);
        assertEquals(720, info[1], 0);
        // Without captions and face tracking no credit is spent.
        assertEquals(1, prefs().getInt("caption_credits", -1));

        // Stages 0 to 3 are each cancelled in turn; the state reached is 5 and stageIndex stays at
        // the stage where the cancel came.
        for (int stage = 0; stage < 4; stage++) {
            runThroughService(job, stage);
            assertEquals("stage " + stage, 5, flags.state);
            assertEquals(stage, flags.stageIndex);
        }
        // No run is left behind after the cancels.
        assertTrue(ProcessingService.activeRun == null);
    }

    @Test
    public void mapsStorageAndMemoryFailuresToMessages() throws Exception {
        JobRequest job = link();
        job.url = null;
        job.localUri = Uri.parse("content://media/external/video/1");
        // The read fails with the device's out-of-space message, which must be turned into the
        // storage message.
        shadowOf(context.getContentResolver()).registerInputStream(job.localUri, failing(new IOException("write failed: ENOSPC (No space left on device)")));
        runThroughService(job, -1);
        assertEquals(4, flags.state);
        assertTrue(flags.errorText, flags.errorText.startsWith("Your phone is almost out of storage"));

        // An OutOfMemoryError while reading is reported as well, not thrown out of the job.
        shadowOf(context.getContentResolver()).registerInputStream(job.localUri, failing(new OutOfMemoryError()));
        runThroughService(job, -1);
        assertEquals(4, flags.state);
        assertTrue(flags.errorText, flags.errorText.startsWith("Your phone ran out of memory"));

        // A caption job never fails outright: its error comes with the done state.
        flags.project = null;
        JobRequest captions = new JobRequest();
        captions.kind = 2;
        runThroughService(captions, -1);
        assertEquals(3, flags.state);
        assertEquals("No project open", flags.errorText);
    }

    /**
     * The stream fails on its first read; error must be an IOException or an Error, since anything
     * else fails the cast.
     */
    static InputStream failing(Throwable error) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                if (error instanceof IOException) throw (IOException) error;
                throw (Error) error;
            }
        };
    }

    /** Width, height and duration of a video file, from ffprobe. */
    static double[] probe(File f) throws Exception {
        // Asks ffprobe for the first video stream's width and height and the container's duration,
        // one key=value per line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1", f.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return new double[]{value(out, "width"), value(out, "height"), value(out, "duration")};
    }

    static double value(String out, String key) {
        Matcher m = Pattern.compile(key + "=([\\d.]+)").matcher(out);
        // A key missing from the output gives -1.
        return m.find() ? Double.parseDouble(m.group(1)) : -1;
    }
}
