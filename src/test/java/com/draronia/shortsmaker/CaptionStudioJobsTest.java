package com.draronia.shortsmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draronia.shortsmaker.captions.CaptionPreviewView;
import com.draronia.shortsmaker.core.ClipUtils;
import com.draronia.shortsmaker.core.ProcessingService;
import com.google.android.material.chip.ChipGroup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.ui.CaptionLayout;
import app.ui.CaptionSegment;
import app.ui.CaptionSupport;
import app.ui.FeatureFlags;
import app.ui.FrameMode;
import app.ui.JobRequest;
import app.ui.ShortItem;
import app.ui.VideoProject;
import standin.AiService;

/** The caption studio's jobs, each through the real activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptionStudioJobsTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = CaptionSupport.getAppPrefs(context);

	@Before
	public void setUp() {
		FeatureFlags.INSTANCE.project = null;
		FeatureFlags.INSTANCE.state = 1;
		ProcessingService.pendingJob = null;
	}

	@After
	public void tearDown() {
		FeatureFlags.INSTANCE.project = null;
		FeatureFlags.INSTANCE.state = 1;
		System.clearProperty("shortsmaker.hosts");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Waits for the studio's background work to post back to the main thread. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	static void touch(View v, int action, float x, float y) {
		touch(v, action, x, y, SystemClock.uptimeMillis());
	}

	static void touch(View v, int action, float x, float y, long time) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	ActivityController<CaptionStudioActivity> studio(int clip) {
		Intent intent = new Intent(context, CaptionStudioActivity.class).putExtra("clip", clip);
		ActivityController<CaptionStudioActivity> c = Robolectric.buildActivity(CaptionStudioActivity.class, intent).setup();
		idle();
		return c;
	}

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
	}

	/** The luma of a video's frame at 1 s, at 90 x 160. */
	static byte[] gray(File video) throws Exception {
		File out = new File(video.getPath() + ".gray");
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", "1", "-i", video.getPath(), "-frames:v", "1", "-s", "90x160",
				"-f", "rawvideo", "-pix_fmt", "gray", out.getPath());
		return java.nio.file.Files.readAllBytes(out.toPath());
	}

	/**
	 * A project of two 2-second clips whose words are in the transcript; their shorts without
	 * captions are a blue video made here. The second clip, if captioned, also has a captioned short.
	 */
	VideoProject project(String words, String language, boolean captioned) throws Exception {
		VideoProject p = new VideoProject();
		File raw = new File(p.projectDir(context), "short_raw.mp4");
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=180x320:d=2:r=30", "-f", "lavfi",
				"-i", "anullsrc=r=44100:cl=mono", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", raw.getPath());
		for (int i = 0; i < 2; i++) {
			ShortItem c = new ShortItem();
			c.index = i;
			c.start = i * 10;
			c.end = i * 10 + 2;
			c.rawPath = c.outPath = raw.getPath();
			p.clips.add(c);
		}
		if (captioned) {
			File cc = new File(p.projectDir(context), "short_cc.mp4");
			java.nio.file.Files.copy(raw.toPath(), cc.toPath());
			p.clips.get(1).outPath = cc.getPath();
			p.clips.get(1).captionLang = "Hinglish";
		}
		String[] list = words.split(" ");
		StringBuilder t = new StringBuilder("{\"language\":\"" + language + "\",\"segments\":[{\"text\":\"" + words
				+ "\",\"start\":0.5,\"end\":" + (0.9 + list.length * 0.5) + "}],\"words\":[");
		for (int i = 0; i < list.length; i++) {
			t.append(i > 0 ? "," : "").append("{\"word\":\"").append(list[i]).append("\",\"start\":")
					.append(0.5 + i * 0.5).append(",\"end\":").append(0.9 + i * 0.5).append("}");
		}
		VideoProject.writeFile(new File(p.projectDir(context), "transcript.json"), t.append("]}").toString());
		FeatureFlags.INSTANCE.project = p;
		return p;
	}

	/** Runs the job the studio handed to the processing service until it ends. */
	static void runJob() throws Exception {
		Robolectric.buildService(ProcessingService.class).create().startCommand(0, 1);
		for (int i = 0; i < 1200 && FeatureFlags.INSTANCE.isRunning(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(FeatureFlags.INSTANCE.errorText, 3, FeatureFlags.INSTANCE.state);
	}

	@Test
	public void savesTheDefaultStyleForNewShorts() throws Exception {
		prefs.edit().putInt("caption_credits", 1).putBoolean("caption_enabled", true).putBoolean("is_onboarding_done", true).commit();
		CaptionSupport.saveKeys(context, "AIza" + "k".repeat(35), "gsk_" + "k".repeat(52));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.btnCaptionStyle).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptionStudioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(-1, opened.getIntExtra("clip", 0));

		CaptionStudioActivity s = Robolectric.buildActivity(CaptionStudioActivity.class, opened).setup().get();
		idle();
		assertEquals("Default style for new shorts", ((TextView) s.findViewById(R.id.tvStudioFor)).getText().toString());
		// The second preset card, then white text, no capitals, the top position and English.
		RecyclerView styles = s.findViewById(R.id.rvStyles);
		styles.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals("beast", s.styleConfig.id);
		((LinearLayout) s.findViewById(R.id.rowTextColors)).getChildAt(2).performClick();
		s.upperSwitch.performClick();
		s.findViewById(R.id.posTop).performClick();
		s.findViewById(R.id.chipScriptEn).performClick();
		s.findViewById(R.id.btnPrimary).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		JSONObject style = new JSONObject(prefs.getString("caption_style_json", null));
		assertEquals("beast", style.getString("id"));
		assertEquals(CaptionStudioActivity.textColors[2], style.getInt("textColor"));
		assertFalse(style.getBoolean("allCaps"));
		CaptionLayout layout = CaptionSupport.loadCaptionLayout(context, 1);
		assertEquals(0.18f, layout.centerY, 1e-4);
		assertEquals("en", prefs.getString("caption_script", ""));
		assertTrue(prefs.getBoolean("caption_enabled", false));

		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
		idle();
		String summary = ((TextView) main.findViewById(R.id.tvCaptionSummary)).getText().toString();
		assertTrue(summary, summary.startsWith("Beast • word-by-word highlight • English"));
	}

	@Test
	public void captionsOneClipOrAllOverItsFrameAndWords() throws Exception {
		prefs.edit().putString("caption_script", "roman").commit();
		VideoProject p = project("Ye video bahut", "hi", false);
		// Words aligned to the first clip win over the transcript's while the clip is unchanged.
		ShortItem first = p.clips.get(0);
		first.alignedWords = "[{\"word\":\"Aligned\",\"start\":0.3,\"end\":0.6},{\"word\":\"words\",\"start\":0.7,\"end\":1.0}]";
		first.alignedWordsHash = ClipUtils.computeWordsHash(first);
		Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addFrame(first.rawPath, 1_000_000L, frame);

		CaptionStudioActivity s = studio(0).get();
		settle();
		assertEquals("Short #1", ((TextView) s.findViewById(R.id.tvStudioFor)).getText().toString());
		assertEquals(160, s.previewView.backgroundBitmap.getHeight());
		assertEquals(FrameMode.BLUR, s.previewView.frameMode);
		assertEquals(Arrays.asList("Aligned", "words"), texts(s.previewView));
		assertEquals(View.GONE, s.findViewById(R.id.btnRemove).getVisibility());

		s.findViewById(R.id.btnPrimary).performClick();
		JobRequest job = ProcessingService.pendingJob;
		assertEquals(2, job.kind);
		assertEquals(Arrays.asList(0), job.clipIndices);
		assertEquals(s.styleConfig.toJson().toString(), job.style.toJson().toString());
		assertEquals("roman", job.script);
		assertTrue(s.isFinishing());
		// The short comes back with the words burned in over the blue.
		runJob();
		File out = first.file();
		assertTrue(out.isFile());
		assertFalse(out.getPath().equals(first.rawPath));
		assertEquals("Hinglish", first.captionLang);
		byte[] before = gray(new File(first.rawPath)), after = gray(out);
		int changed = 0;
		for (int i = 0; i < before.length; i++) {
			if (Math.abs((before[i] & 0xFF) - (after[i] & 0xFF)) > 60) changed++;
		}
		assertTrue("pixels changed: " + changed, changed > before.length / 200);

		// All clips, from the second button of a single-clip edit.
		s = studio(0).get();
		s.findViewById(R.id.btnSecondary).performClick();
		assertEquals(Arrays.asList(0, 1), ProcessingService.pendingJob.clipIndices);
		// A clip number past the last clip edits and renders the last clip.
		FeatureFlags.INSTANCE.state = 3;
		s = studio(5).get();
		assertEquals("Short #2", ((TextView) s.findViewById(R.id.tvStudioFor)).getText().toString());
		s.findViewById(R.id.btnPrimary).performClick();
		assertEquals(Arrays.asList(1), ProcessingService.pendingJob.clipIndices);
	}

	@Test
	public void removesCaptions() throws Exception {
		VideoProject p = project("one two three", "en", true);
		File captioned = p.clips.get(1).file();
		CaptionStudioActivity s = studio(1).get();
		View remove = s.findViewById(R.id.btnRemove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		// While a job runs, the studio stays open.
		FeatureFlags.INSTANCE.state = 2;
		remove.performClick();
		assertNull(ProcessingService.pendingJob);
		assertFalse(s.isFinishing());
		FeatureFlags.INSTANCE.state = 1;
		remove.performClick();
		assertEquals(2, ProcessingService.pendingJob.kind);
		assertNull(ProcessingService.pendingJob.style);
		assertEquals(Arrays.asList(1), ProcessingService.pendingJob.clipIndices);
		// The short without captions is the clip's short again.
		runJob();
		assertEquals(p.clips.get(1).rawPath, p.clips.get(1).outPath);
		assertEquals("", p.clips.get(1).captionLang);
		assertFalse(captioned.exists());
	}

	@Test
	public void editsLiveOnThePreview() {
		CaptionStudioActivity s = studio(-1).get();
		CaptionPreviewView preview = s.previewView;
		preview.computeFrameBounds(preview.getWidth(), preview.getHeight());
		preview.updateBoxBounds();
		// The top chip, then a drag down by a tenth of the frame, which unchecks the chip.
		s.findViewById(R.id.posTop).performClick();
		ChipGroup positions = s.findViewById(R.id.chipGroupPos);
		assertEquals(R.id.posTop, positions.getCheckedChipId());
		preview.updateBoxBounds();
		float x = preview.boxBounds.centerX(), y = preview.boxBounds.centerY();
		float step = preview.frameBounds.height() * 0.1f;
		touch(preview, MotionEvent.ACTION_DOWN, x, y);
		touch(preview, MotionEvent.ACTION_MOVE, x, y + step / 2);
		touch(preview, MotionEvent.ACTION_MOVE, x, y + step);
		touch(preview, MotionEvent.ACTION_UP, x, y + step);
		idle();
		assertEquals(0.28f, s.captionLayout.centerY, 0.01f);
		assertEquals(View.NO_ID, positions.getCheckedChipId());

		// The corner handle resizes: 20% farther from the centre is 20% larger.
		preview.updateBoxBounds();
		float hx = preview.boxBounds.right, hy = preview.boxBounds.bottom;
		float cx = preview.boxBounds.centerX(), cy = preview.boxBounds.centerY();
		touch(preview, MotionEvent.ACTION_DOWN, hx, hy);
		touch(preview, MotionEvent.ACTION_MOVE, cx + (hx - cx) * 1.2f, cy + (hy - cy) * 1.2f);
		touch(preview, MotionEvent.ACTION_UP, cx + (hx - cx) * 1.2f, cy + (hy - cy) * 1.2f);
		idle();
		assertEquals(1.2f, s.styleConfig.sizeScale, 0.02f);
		assertEquals("120%", s.sizeValueView.getText().toString());

		// The words slider, by touch: its right end is 8 words.
		float end = s.wordsSlider.getWidth() - 1;
		touch(s.wordsSlider, MotionEvent.ACTION_DOWN, end, 10);
		touch(s.wordsSlider, MotionEvent.ACTION_UP, end, 10);
		assertEquals(8, s.styleConfig.wordsPerChunk);
		assertEquals("8", s.wordsValueView.getText().toString());
		s.findViewById(R.id.segLines1).performClick();
		assertEquals(1, s.styleConfig.maxLines);
		((LinearLayout) s.findViewById(R.id.rowHlColors)).getChildAt(1).performClick();
		assertEquals(CaptionStudioActivity.highlightColors[1], s.styleConfig.highlightColor);
		assertEquals(CaptionStudioActivity.highlightColors[1], preview.style.highlightColor);

		// A double tap puts box and size back.
		long t = SystemClock.uptimeMillis();
		touch(preview, MotionEvent.ACTION_DOWN, x, y, t);
		touch(preview, MotionEvent.ACTION_UP, x, y, t + 50);
		touch(preview, MotionEvent.ACTION_DOWN, x, y, t + 150);
		touch(preview, MotionEvent.ACTION_UP, x, y, t + 200);
		idle();
		assertEquals(0.72f, s.captionLayout.centerY, 1e-4);
		assertEquals(1f, s.styleConfig.sizeScale, 1e-4);
		assertEquals("100%", s.sizeValueView.getText().toString());
	}

	@Test
	public void showsTheWordsInTheChosenScript() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		AiService.register(server);
		server.start();
		try {
			System.setProperty("shortsmaker.hosts", "http://127.0.0.1:" + server.getAddress().getPort());
			CaptionSupport.saveKeys(context, "AIza" + "k".repeat(35), "gsk_" + "k".repeat(52));
			prefs.edit().putString("caption_script", "roman").commit();
			project("\u0915\u094d\u092f\u093e \u0939\u093e\u0932 \u0939\u0948", "hi", false);
			CaptionStudioActivity s = studio(0).get();
			settle();
			assertEquals(Arrays.asList("kya", "hal", "hai"), texts(s.previewView));
			// Hindi script: the words already are, so they show as spoken.
			s.findViewById(R.id.chipScriptHi).performClick();
			settle();
			assertEquals(Arrays.asList("\u0915\u094d\u092f\u093e", "\u0939\u093e\u0932", "\u0939\u0948"), texts(s.previewView));
			assertFalse(s.upperSwitch.isEnabled());
		} finally {
			server.stop(0);
		}
	}

	static java.util.List<String> texts(CaptionPreviewView preview) {
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		for (CaptionSegment w : preview.words) out.add(w.text);
		return out;
	}
}
