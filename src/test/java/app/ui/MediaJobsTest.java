/*
 * Runs the media jobs end to end under Robolectric through the app's own classes, on clips and
 * frames that ffmpeg makes from lavfi test sources or a photo on the machine.
 * SharedUtils.runFfmpeg is checked for progress, for a cancel from another thread and for failure
 * details. Fonts are checked by burning an ASS caption into a frame and reading libass's font
 * choice from the log. Two FaceTrackWorker threads share counters and arrays over extracted
 * frames, and their results feed SmartCropper. Encoder choice is tested against codecs added to
 * Robolectric's shadow codec list, with the static EncoderCache state reset before and after.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.MediaRunner;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The media jobs, each through the app's own classes on media made here with the machine's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaJobsTest {
	/**
	 * A fixed photo path on the host; the face test needs this file to exist.
	 */
	static final String PHOTO = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

	/**
	 * Each call makes a new directory; deleteOnExit removes it only if it is empty by then.
	 */
	static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		dir.deleteOnExit();
		return dir;
	}

	@Test
	public void runsFfmpegWithProgressCancelAndFailure() throws Exception {
		File dir = tempDir();
		File clip = new File(dir, "clip.mp4");
		List<Double> progress = new CopyOnWriteArrayList<>();
		Canceller canceller = new Canceller();
		// Encodes 4 s of a test pattern and a sine tone. 4.0 is the duration progress is measured
		// against, so the last value should be near 1.
		SharedUtils.runFfmpeg(new String[] {"-y", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=30", "-f", "lavfi", "-i",
				"sine=frequency=300", "-t", "4", "-c:v", "h264_mediacodec", "-c:a", "aac", "-shortest", clip.getAbsolutePath()}, 4.0,
				progress::add, canceller);
		assertTrue(clip.length() > 10000);
		assertFalse(progress.isEmpty());
		assertEquals(1.0, progress.get(progress.size() - 1), 0.05);
		// No ffmpeg session stays recorded in the canceller once a run ends.
		assertTrue(canceller.sessionIds.isEmpty());

		// The upload copy of the speech: mono Opus in Ogg.
		File small = new File(dir, TextJoin.wrapInt(3, "speech_small_", ".ogg").toString());
		SharedUtils.runFfmpeg(MediaCommands.compressSpeech(clip.getAbsolutePath(), small.getAbsolutePath()), 0, null, canceller);
		// The first four bytes "OggS" are the Ogg page signature.
		byte[] head = Arrays.copyOf(Files.readAllBytes(small.toPath()), 4);
		assertEquals("OggS", new String(head, StandardCharsets.US_ASCII));

		// A cancel from another thread ends a long run at once.
		Canceller job = new Canceller();
		// After 0.5 s another thread sets the flag, and runFfmpeg must notice it and throw
		// CancelToken.Cancelled.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
			job.cancelled = true;
		}).start();
		long start = System.currentTimeMillis();
		try {
			// Ten minutes of frames into the null muxer, long enough that only a cancel can end it
			// within the five-second bound below.
			SharedUtils.runFfmpeg(new String[] {"-f", "lavfi", "-i", "testsrc2=rate=30", "-t", "600", "-f", "null", "-"}, 600, null, job);
			fail("not cancelled");
		} catch (CancelToken.Cancelled expected) {
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// The cancelled run's session is removed as well.
		assertTrue(job.sessionIds.isEmpty());

		try {
			// A missing input makes ffmpeg fail; the message must carry ffmpeg's error and detail
			// must name the input path.
			SharedUtils.runFfmpeg(new String[] {"-i", new File(dir, "missing.m4a").getAbsolutePath(), "out.wav"}, 0, null, canceller);
			fail("no failure");
		} catch (MediaRunner.Failed failed) {
			assertTrue(failed.getMessage(), failed.getMessage().contains("No such file"));
			assertTrue(failed.detail.contains("missing.m4a"));
		}
	}

	@Test
	public void registersCaptionFontsSoBurnedInCaptionsFindThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedUtils.initialize(context);
		// After initialize, fontDir must hold exactly seven files.
		assertEquals(7, SharedUtils.fontDir.list().length);
		File dir = tempDir();
		// Each registered font must be the family libass resolves for plain Latin text.
		for (FontInfo font : FontRegistry.fonts) {
			assertEquals(font.family, burnedInFont(dir, font.key, "Hello"));
		}
		// Devanagari words take a font that has their glyphs.
		assertEquals("KL Baloo", burnedInFont(dir, "anton", "\u0928\u092e\u0938\u094d\u0924\u0947"));
	}

	/** Burns a caption into one frame; returns the family libass asked for after checking it found that font's file. */
	static String burnedInFont(File dir, String fontKey, String word) throws Exception {
		CaptionStyle style = new CaptionStyle();
		style.fontKey = fontKey;
		File ass = new File(dir, "c.ass");
		// A one-second word in a one-second clip, so the caption is on screen in the single frame
		// rendered.
		Files.write(ass.toPath(), AssGenerator.buildAss(AssRulesTest.words(word, 0.0, 1.0), style, new CaptionLayout(), 1.0)
				.getBytes(StandardCharsets.UTF_8));
		// The session logs returned here include libass's report of each font lookup.
		String log = FFmpegKit.executeWithArguments(new String[] {"-y", "-f", "lavfi", "-i", "color=c=black:s=360x640:d=1", "-vf",
				"ass=" + ass.getAbsolutePath(), "-frames:v", "1", new File(dir, "c.png").getAbsolutePath()}).getAllLogsAsString();
		// libass: "fontselect: (KL Anton, 400, 0) -> /files/fonts/anton.ttf, 0, DejaVuSansCondensed-Bold"
		Matcher m = Pattern.compile("fontselect: \\((.+?), \\d+, \\d+\\) -> (\\S+),").matcher(log);
		// Group 1 is the requested family and group 2 the resolved file path.
		assertTrue(log, m.find());
		FontInfo asked = null;
		// The last registered font whose family matches is kept. If none matches, asked stays null
		// and the lookup below throws.
		for (FontInfo f : FontRegistry.fonts) {
			asked = f.family.equals(m.group(1)) ? f : asked;
		}
		// The resolved file must be the registered file inside fontDir.
		assertEquals(new File(SharedUtils.fontDir, asked.fileName).getAbsolutePath(), m.group(2));
		return asked.family;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tracksAFaceThroughFramesAndPlansTheCrop() throws Exception {
		File frames = tempDir();
		// Two seconds at 8 frames per second of a photo panned from left to right.
		SharedUtils.runFfmpeg(new String[] {"-y", "-loop", "1", "-i", PHOTO, "-vf", "scale=860:-2,crop=640:360:x='t*50':y=0,fps=8", "-t", "2",
				new File(frames, "f%05d.jpg").getAbsolutePath()}, 2, null, new Canceller());
		// 8 frames per second for 2 s gives 16 frames.
		int count = frames.list().length;
		assertEquals(16, count);
		Context context = RuntimeEnvironment.getApplication();
		// Once all frames are done, the status must end with stage #5 at 100%, and onChange must
		// have fired once per frame.
		JobProgressTracker tracker = new JobProgressTracker(new int[] {4}, new double[] {2.0}, true, new StageCosts(5, 1, 2), 1, System.currentTimeMillis());
		AtomicInteger changes = new AtomicInteger();
		tracker.onChange = changes::incrementAndGet;
		// Both workers get the whole array of two landmarkers along with their own index.
		FaceLandmarker[] landmarkers = {FaceUtils.newLandmarker(context), FaceUtils.newLandmarker(context)};
		FaceResult[] results = new FaceResult[count];
		Throwable[] errors = new Throwable[1];
		// Counters and arrays shared by both workers; processed must reach count, and every slot
		// of results must be filled.
		AtomicInteger nextChunk = new AtomicInteger();
		AtomicInteger processed = new AtomicInteger();
		AtomicInteger limit = new AtomicInteger(count);
		AtomicInteger read = new AtomicInteger();
		float[][] thumbs = new float[count][];
		Thread[] workers = new Thread[2];
		for (int i = 0; i < 2; i++) {
			workers[i] = new Thread(new FaceTrackWorker(landmarkers, i, nextChunk, count, limit, new Canceller(), errors, frames, new boolean[] {true},
					read, results, processed, new int[2], new int[2][4], context, thumbs, new ProgressTracker(tracker, 0), count));
			workers[i].start();
		}
		// Joining both workers before reading makes their writes to the shared arrays visible
		// here.
		for (Thread t : workers) {
			t.join();
		}
		// A worker error would be left in errors[0].
		assertEquals(null, errors[0]);
		assertEquals(count, processed.get());
		assertTrue(tracker.statusText(), tracker.statusText().endsWith("#5 tracking faces 100%"));
		assertEquals(count, changes.get());
		ArrayList<FaceResult> list = new ArrayList<>(Arrays.asList(results));
		int withFace = 0;
		for (FaceResult r : list) {
			withFace += r.boxes.isEmpty() ? 0 : 1;
		}
		// At least 12 of 16 frames with a face matches the 75% floor asked of plan.coverage.
		assertTrue(withFace >= 12);
		// The face drifts left as the view pans right, and the crop follows it.
		CropPlan plan = SmartCropper.planCrop(list, 640, 360, 2.0, 0.5625);
		assertTrue(plan.reason, plan.ok);
		assertTrue(plan.coverage >= 0.75);
		FaceBox first = results[0].boxes.get(0);
		// The first crop centre must lie within a quarter of the crop width of the first detected
		// face's x.
		assertEquals(first.x, plan.centers[0], plan.frac / 4);
		assertTrue(plan.centers[plan.centers.length - 1] < plan.centers[0]);
	}

	@Test
	public void choosesAHardwareEncoderWhereItFitsElseSoftware() {
		// Both codecs advertise AVC; only the vendor one is hardware accelerated and lists High
		// profile at level 4.1.
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
		high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
		high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true).setIsSoftwareOnly(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] {19}).build()).build());
		// Colour format 21 is YUV420SemiPlanar, reported as nv12; the software codec offers only
		// 19, the planar format.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.encoder").setIsEncoder(true).setIsVendor(true)
				.setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high}).setColorFormats(new int[] {21}).build())
				.build());
		// Clearing the static caches forces a fresh scan of the codecs added above.
		EncoderCache.encoders = null;
		EncoderCache.choices.clear();
		EncoderChoice choice = MediaHelper.findVideoEncoder(1080, 1920);
		assertTrue(choice.describe(), choice.available);
		assertEquals("c2.vendor.avc.encoder", choice.codecName);
		assertEquals("high", choice.profile);
		assertEquals("nv12", choice.pixelFormat);
		// A second call for the same size returns the cached object itself.
		assertTrue(MediaHelper.findVideoEncoder(1080, 1920) == choice);
		// An encoder whose output failed to play is left out: software encoding.
		EncoderCache.excluded.add("c2.vendor.avc.encoder");
		// Cleared so the lookup runs again with the exclusion in force.
		EncoderCache.choices.clear();
		EncoderChoice fallback = MediaHelper.findVideoEncoder(1080, 1920);
		assertFalse(fallback.available);
		assertEquals("no hardware H.264 encoder on this phone", fallback.detail);
		// Static state is reset so later tests see no exclusion.
		EncoderCache.excluded.clear();
	}

	@Test
	public void buildsTheAssFileOfAClip() {
		CaptionStyle style = new CaptionStyle();
		style.fontKey = "anton";
		style.mode = 3;
		style.showProgress = true;
		// With a clip length of 3.0, "cut" starts at 2.95, inside the last 80 ms.
		String ass = AssGenerator.buildAss(AssRulesTest.words("this", 0.2, 0.5, "is", 0.5, 0.7, "huge", 0.7, 1.2, "cut", 2.95, 3.2), style,
				new CaptionLayout(), 3.0);
		// The default layout gives 720x1280 script pixels.
		assertTrue(ass.startsWith("[Script Info]\nScriptType: v4.00+\nPlayResX: 720\nPlayResY: 1280\nWrapStyle: 2\n"));
		String format = null;
		String main = null;
		List<String[]> events = new ArrayList<>();
		for (String line : ass.split("\n")) {
			if (line.startsWith("Format: Name")) {
				format = line;
			} else if (line.startsWith("Style: Main,")) {
				main = line;
			} else if (line.startsWith("Dialogue: ")) {
				// Splitting on at most nine commas yields the ten ASS fields, so commas in the
				// text stay in the last field.
				events.add(line.substring(10).split(",", 10));
			}
		}
		// Style values are matched to the Format line's names by position, so the checks do not
		// depend on field order.
		String[] names = format.substring(8).split(", ");
		String[] values = main.substring(7).split(",");
		assertEquals(names.length, values.length);
		assertEquals("KL Anton", values[Arrays.asList(names).indexOf("Fontname")]);
		// ASS colours are AABBGGRR with alpha 00 as opaque, so this is opaque white; alignment 5
		// is middle centre.
		assertEquals("&H00FFFFFF", values[Arrays.asList(names).indexOf("PrimaryColour")]);
		assertEquals("5", values[Arrays.asList(names).indexOf("Alignment")]);
		// "cut" starts in the last 80 ms and is dropped; every event ends by the clip's end.
		assertFalse(ass.contains("}CUT"));
		assertTrue(ass.contains("}HUGE"));
		for (String[] e : events) {
			assertEquals(10, e.length);
			// Times in H:MM:SS.cc compare correctly as strings while under ten hours.
			assertTrue(e[2].compareTo("0:00:03.00") <= 0 && e[1].compareTo(e[2]) < 0);
		}
		// The progress bar: a dark strip and a highlight strip over the whole clip.
		assertNotNull(events.stream().filter(e -> e[0].equals("6") && e[3].equals("Bar") && e[1].equals("0:00:00.00")
				&& e[2].equals("0:00:03.00")).findFirst().orElse(null));
	}
}
