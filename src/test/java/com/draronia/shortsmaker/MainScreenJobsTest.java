package com.draronia.shortsmaker;

import static com.draronia.shortsmaker.MainTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.InputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import app.ui.AppLog;
import app.ui.CaptionSupport;
import app.ui.FeatureFlags;
import app.ui.ShortItem;
import app.ui.VideoProject;
import com.unity3d.ads.UnityAds;

/** The main screens' jobs, each through the real activities as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainTestSupport.App.class, qualifiers = "w400dp-h820dp")
public class MainScreenJobsTest {
	@Before
	public void setUp() throws Exception {
		reset();
		startServices();
	}

	static void load(MainActivity m) throws Exception {
		m.etYtUrl.setText("https://youtu.be/" + VIDEO + "?si=shared");
		m.findViewById(R.id.btnFetchYtHome).performClick();
		assertEquals(View.VISIBLE, m.layoutFetching.getVisibility());
		waitFor(() -> m.layoutVideoInfo.getVisibility() == View.VISIBLE, 60);
	}

	@Test
	public void firstRunAsksForKeysShowsTheNoticeAndOpensMain() {
		MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(gate.isFinishing());
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
		// Declining the legal notice leaves the app.
		OnboardingActivity o = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
		assertEquals("Before you start", dialogTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(o.isFinishing());

		o = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("legal_notice_accepted_v1", false));
		assertEquals("Required", text(o, R.id.tvGeminiValidBadge));
		o.findViewById(R.id.btnGetGeminiKeyOnboard).performClick();
		assertEquals("https://aistudio.google.com/app/apikey", shadowOf(o).getNextStartedActivity().getDataString());
		String gemini = "AIzaSyD3moK3yF0rTh3L0calStandInServ1ce0", groq = "gsk_" + "d3moK3y0".repeat(7).substring(0, 52);
		o.geminiKeyInput.setText(gemini);
		o.groqKeyInput.setText(groq);
		assertEquals("✓ Valid", text(o, R.id.tvGeminiValidBadge));
		assertEquals("✓ Both keys look good. Tap Next.", text(o, R.id.tvOnboardHint));
		o.nextButton.performClick();
		assertTrue(o.isFinishing());
		assertEquals(gemini, CaptionSupport.getGeminiKey(o));
		assertEquals(groq, CaptionSupport.getGroqKey(o));
		assertTrue(prefs().getBoolean("is_onboarding_done", false));

		Intent toMain = shadowOf(o).getNextStartedActivity();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertFalse(m.isFinishing());
		assertEquals(View.VISIBLE, m.tabCreate.getVisibility());
		assertNull(dialog());
	}

	@Test
	public void loadsAVideoByLink() throws Exception {
		onboarded();
		MainActivity m = main();
		m.etYtUrl.setText("not a video");
		m.findViewById(R.id.btnFetchYtHome).performClick();
		assertEquals("Enter a valid video link", m.tilUrl.getError().toString());
		load(m);
		assertEquals("https://www.youtube.com/watch?v=" + VIDEO, m.sourceUrl);
		assertEquals(TITLE, text(m, R.id.tvVideoTitle));
		assertEquals("0:12", text(m, R.id.tvVideoDuration));
		assertEquals(1280, m.thumbnail.getWidth());

		waitFor(() -> m.findViewById(R.id.groupAudioLang).getVisibility() == View.VISIBLE, 30);
		ChipGroup langs = m.findViewById(R.id.chipGroupAudioLang);
		assertEquals(2, langs.getChildCount());
		Chip english = (Chip) langs.getChildAt(0), hindi = (Chip) langs.getChildAt(1);
		assertEquals("English (original)", english.getText().toString());
		assertTrue(english.isChecked());
		assertEquals("Hindi", hindi.getText().toString());
		hindi.performClick();
		assertEquals("hi", m.selectedAudioLang);
		assertEquals("Shorts use the Hindi audio; captions are made from it", text(m, R.id.tvAudioLangHint));
	}

	@Test
	public void keepsTheOptionsInThePreferences() {
		onboarded();
		prefs().edit().putInt("caption_credits", 2).commit();
		MainActivity m = main();
		m.findViewById(R.id.chipFrameFill).performClick();
		m.findViewById(R.id.chipAspect11).performClick();
		m.findViewById(R.id.chipCapEn).performClick();
		m.findViewById(R.id.chipQ480).performClick();
		m.switchCaptions.performClick();
		assertEquals("FILL", prefs().getString("frame_mode", ""));
		assertEquals("SQUARE", prefs().getString("out_aspect", ""));
		assertEquals("en", prefs().getString("caption_script", ""));
		assertEquals(3, prefs().getInt("video_quality", 0));
		assertFalse(prefs().getBoolean("caption_enabled", true));

		MainActivity again = main();
		assertEquals(R.id.chipFrameFill, again.chipGroupFrame.getCheckedChipId());
		for (int[] g : new int[][]{{R.id.chipGroupAspect, R.id.chipAspect11}, {R.id.chipGroupCapLang, R.id.chipCapEn}, {R.id.chipGroupQuality, R.id.chipQ480}})
			assertEquals(g[1], ((ChipGroup) again.findViewById(g[0])).getCheckedChipId());
		assertEquals("480p", text(again, R.id.chipExp720));
		assertFalse(again.switchCaptions.isChecked());
		assertEquals("Off — shorts without captions", text(again, R.id.tvCaptionSummary));
	}

	@Test
	public void makesShortsShowingTheStepsAndCancels() throws Exception {
		onboarded();
		MainActivity m = main();
		load(m);
		FeatureFlags f = FeatureFlags.INSTANCE;
		m.btnProcessRange.performClick();
		assertTrue(f.isRunning());
		runStartedService();
		idle(100);
		assertEquals(View.VISIBLE, m.logsPanel.getVisibility());
		assertEquals("CREATING YOUR SHORTS", text(m, R.id.tvProcKicker));
		assertEquals(TITLE, text(m, R.id.tvProcTitle));
		assertEquals("Download audio", text(m, R.id.stepText0));
		assertEquals("Render shorts", text(m, R.id.stepText3));
		assertEquals(View.GONE, m.findViewById(R.id.step4).getVisibility());
		// Stop it once the transcript is being made.
		waitFor(() -> f.stageIndex >= 1, 60);
		m.findViewById(R.id.btnCancel).performClick();
		assertEquals("Stop processing?", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !f.isRunning(), 60);
		idle(100);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, m.panelInput.getVisibility());

		// Again, to the end.
		m.btnProcessRange.performClick();
		runStartedService();
		List<String> seen = new ArrayList<>();
		waitFor(() -> {
			if (f.isRunning() && f.stageIndex >= 1 && seen.isEmpty()) {
				seen.add(text(m, R.id.stepMeta0));
				seen.add(text(m, R.id.tvProgressPercent));
			}
			return !f.isRunning();
		}, 300);
		idle(300);
		assertEquals(f.errorText, 3, f.state);
		assertTrue(seen.toString(), seen.get(0).matches("\\d\\.\\ds|\\d+:\\d\\d") && seen.get(1).matches("\\d+%"));
		VideoProject p = f.project;
		assertEquals(View.VISIBLE, m.panelEnhance.getVisibility());
		int n = p.clips.size();
		assertEquals(n + (n == 1 ? " short is ready" : " shorts are ready"), text(m, R.id.tvResultsTitle));
		assertEquals(TITLE, text(m, R.id.tvResultsSub));
		assertEquals(n, m.rvClips.getAdapter().getItemCount());
		assertEquals(p.id, ((VideoProject) VideoProject.listProjects(m).get(0)).id);
	}

	/** A project of two 2-second shorts made here, open on the results panel. */
	static VideoProject results() throws Exception {
		VideoProject p = new VideoProject();
		p.title = "Money talk: part 1!";
		File clip = new File(p.projectDir(context()), "short1.mp4");
		new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=180x320:d=2", "-c:v", "libx264",
				"-pix_fmt", "yuv420p", clip.getPath()).start().waitFor();
		ShortItem a = new ShortItem(), b = new ShortItem();
		a.end = 2; a.score = 88; a.title = "Money habit"; a.hook = "Stop buying coffee"; a.sHook = 80; a.sValue = 70;
		a.note = "Ends mid-sentence"; a.outPath = clip.getPath();
		b.index = 1; b.start = 10; b.end = 12.5; b.score = 75; b.reason = "Good advice — it explains why"; b.captionLang = "Hinglish";
		b.outPath = clip.getPath();
		p.clips.add(a);
		p.clips.add(b);
		p.save(context());
		FeatureFlags.INSTANCE.project = p;
		FeatureFlags.INSTANCE.state = 3;
		return p;
	}

	@Test
	public void showsTheShortsAndSavesThemToTheGallery() throws Exception {
		onboarded();
		VideoProject p = results();
		MainActivity m = main();
		assertEquals("2 shorts are ready", text(m, R.id.tvResultsTitle));
		assertEquals(p.title, text(m, R.id.tvResultsSub));
		View first = m.rvClips.findViewHolderForAdapterPosition(0).itemView, second = m.rvClips.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("#1 · Money habit", text(first, R.id.tvTitle));
		assertEquals("\ud83d\udd25 88", text(first, R.id.tvScore));
		assertEquals("0:00 – 0:02", text(first, R.id.tvRange));
		assertEquals("“Stop buying coffee”", text(first, R.id.tvHook));
		assertEquals("Hook 80  ·  Value 70", text(first, R.id.tvScores));
		assertEquals("No captions", text(first, R.id.tvCaptionState));
		assertEquals("#2 · Good advice", text(second, R.id.tvTitle));
		assertEquals("it explains why", text(second, R.id.tvReason));
		assertEquals("CC • Hinglish", text(second, R.id.tvCaptionState));

		first.findViewById(R.id.thumbBox).performClick();
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(p.clips.get(0).outPath, play.getStringExtra("path"));
		second.findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(m.getPackageName() + ".files", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

		first.findViewById(R.id.btnSave).performClick();
		assertEquals("Saved to Gallery • Movies/Klipora", ShadowToast.getTextOfLatestToast());
		ContentResolver cr = m.getContentResolver();
		Uri gallery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] cols = {"_id", "_display_name", "relative_path", "is_pending"};
		try (Cursor c = cr.query(gallery, cols, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertTrue(c.getString(1), c.getString(1).matches("Money_talk_part_1_short1_\\d+\\.mp4"));
			assertTrue(c.getString(2), c.getString(2).startsWith("Movies/Klipora"));
			assertEquals(0, c.getInt(3));
			try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(gallery, c.getLong(0)))) {
				assertArrayEquals(java.nio.file.Files.readAllBytes(new File(p.clips.get(0).outPath).toPath()), in.readAllBytes());
			}
		}
		assertTrue(VideoProject.loadProject(p.projectDir(m)).clips.get(0).saved);

		m.findViewById(R.id.btnSaveAll).performClick();
		assertEquals("2 of 2 saved to Movies/Klipora", ShadowToast.getTextOfLatestToast());
		try (Cursor c = cr.query(gallery, cols, null, null, null)) {
			assertEquals(3, c.getCount());
		}
	}

	/** A project with count shorts (empty files), made at createdAt. */
	static void project(String title, long createdAt, int count) throws Exception {
		VideoProject p = new VideoProject();
		p.title = title;
		p.id = String.valueOf(p.createdAt = createdAt);
		for (int i = 0; i < count; i++) {
			ShortItem c = new ShortItem();
			c.end = 10;
			c.outPath = new File(p.projectDir(context()), "s" + i + ".mp4").getPath();
			new File(c.outPath).createNewFile();
			p.clips.add(c);
		}
		p.save(context());
	}

	static String historyTitles(MainActivity m) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < m.rvHistory.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder h = m.rvHistory.findViewHolderForAdapterPosition(i);
			s.append(i > 0 ? ", " : "").append(h == null ? "?" : text(h.itemView, R.id.tvTitle));
		}
		return s.toString();
	}

	@Test
	public void listsSortsAndOpensPastProjects() throws Exception {
		onboarded();
		project("apple pie", 2_000_000, 1);
		project("Banana bread", 1_000_000, 3);
		project("cherry tart", 3_000_000, 2);
		MainActivity m = main();
		m.bottomNav.setSelectedItemId(R.id.nav_history);
		waitFor(() -> historyTitles(m).equals("cherry tart, apple pie, Banana bread"), 20);
		View cherry = m.rvHistory.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("2", text(cherry, R.id.tvCount));
		assertTrue(text(cherry, R.id.tvMeta).startsWith("2 shorts • 0:20\n"));
		// The sort button steps through oldest, most shorts, A–Z and back to newest.
		String[][] orders = {{"Oldest", "Banana bread, apple pie, cherry tart"}, {"Most shorts", "Banana bread, cherry tart, apple pie"},
				{"A–Z", "apple pie, Banana bread, cherry tart"}, {"Newest", "cherry tart, apple pie, Banana bread"}};
		for (String[] o : orders) {
			m.findViewById(R.id.btnHistorySort).performClick();
			assertEquals(o[0], text(m, R.id.btnHistorySort));
			waitFor(() -> historyTitles(m).equals(o[1]), 20);
		}
		m.findViewById(R.id.btnHistorySort).performClick();
		assertEquals(1, prefs().getInt("history_sort", 0));
		waitFor(() -> historyTitles(m).startsWith("Banana"), 20);
		m.rvHistory.findViewHolderForAdapterPosition(2).itemView.performClick();
		idle(300);
		assertEquals(View.VISIBLE, m.tabCreate.getVisibility());
		assertEquals("cherry tart", text(m, R.id.tvResultsSub));
		assertEquals("2 shorts are ready", text(m, R.id.tvResultsTitle));
		assertEquals("3000000", prefs().getString("current_project", ""));
		// A project from the old single-project folder whose short lacks its times keeps it when moved.
		File old = new File(m.getFilesDir(), "project");
		old.mkdirs();
		new File(old, "s.mp4").createNewFile();
		VideoProject.writeFile(new File(old, "project.json"),
				"{\"createdAt\":4000000,\"clips\":[{\"outPath\":\"" + old + "/s.mp4\"}]}");
		VideoProject.migrateLegacyProject(m);
		assertEquals(1, VideoProject.loadProject(new File(VideoProject.projectsDir(m), "4000000")).clips.size());
	}

	@Test
	public void settingsShowKeysEngineAndLogs() throws Exception {
		onboarded();
		MainActivity m = main();
		m.bottomNav.setSelectedItemId(R.id.nav_settings);
		assertEquals(View.VISIBLE, m.tabSettings.getVisibility());
		String gemini = CaptionSupport.getGeminiKey(m);
		assertEquals("Gemini " + gemini.substring(0, 6) + "••••   •   Groq gsk_" + CaptionSupport.getGroqKey(m).substring(4, 6) + "••••",
				text(m, R.id.tvMaskedKeys));
		assertEquals("Connected", text(m, R.id.tvGroqKeyStatus));

		m.findViewById(R.id.btnEditApiKeys).performClick();
		idle(100);
		assertEquals("AI keys", dialogTitle());
		androidx.appcompat.app.AlertDialog keys = dialog();
		EditText groqField = keys.findViewById(R.id.etDlgGroq);
		assertEquals(gemini, ((EditText) keys.findViewById(R.id.etDlgGemini)).getText().toString());
		groqField.setText("gsk_short");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(keys.isShowing());
		assertEquals("Groq keys start with gsk_…", groqField.getError().toString());
		groqField.setText("gsk_" + "N".repeat(52));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(keys.isShowing());
		assertEquals("Keys saved", ShadowToast.getTextOfLatestToast());
		assertTrue(text(m, R.id.tvMaskedKeys).endsWith("Groq gsk_NN••••"));

		// The engine row updates yt-dlp from its release download once this start's engine is set up.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("yt-init")), 60);
		m.findViewById(R.id.btnUpdateYtEngine).performClick();
		assertEquals("Updating…", text(m, R.id.btnUpdateYtEngineSub));
		waitFor(() -> !text(m, R.id.btnUpdateYtEngineSub).equals("Updating…"), 90);
		assertEquals("Updated to 2099.01.01", text(m, R.id.btnUpdateYtEngineSub));

		AppLog.addEntry("Settings test entry", false);
		m.findViewById(R.id.rowLogs).performClick();
		idle(100);
		android.app.Dialog sheet = ShadowDialog.getLatestDialog();
		TextView logs = sheet.findViewById(R.id.tvSheetLogs);
		assertTrue(logs.getText().toString().contains("Settings test entry"));
		AppLog.addEntry("Arrived while open", true);
		idle(100);
		assertTrue(logs.getText().toString().endsWith("Arrived while open\n"));
		sheet.dismiss();
		idle(100);
		assertNull(m.logsSheetText);
	}

	@Test
	public void playerPlaysPausesAndSeeks() throws Exception {
		File clip = File.createTempFile("short", ".mp4");
		PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(context(), PlayerActivity.class).putExtra("path", clip.getPath())).setup().get();
		ShadowVideoView video = shadowOf(a.videoView);
		assertEquals(clip.getPath(), video.getVideoPath());
		// The media framework reports the clip ready.
		video.setDuration(5000);
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(5000, a.seekBar.getMax());
		assertEquals("00:05", text(a, R.id.tvTotalTime));
		assertTrue(a.videoView.isPlaying());
		assertEquals(R.drawable.ic_v_pause, shadowOf(a.playPauseButton.getDrawable()).getCreatedFromResId());
		a.playPauseButton.performClick();
		assertFalse(a.videoView.isPlaying());
		assertEquals(R.drawable.ic_v_play, shadowOf(a.playPauseButton.getDrawable()).getCreatedFromResId());
		a.videoView.performClick();
		assertTrue(a.videoView.isPlaying());

		SeekBar bar = a.seekBar;
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
		long t = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		assertEquals(3000, a.videoView.getCurrentPosition(), 60);
		assertEquals("00:03", text(a, R.id.tvCurrentTime));
		idle(300);
		assertEquals(a.videoView.getCurrentPosition(), bar.getProgress());
		a.findViewById(R.id.btnClose).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void rewardedAdThatNeverFillsEndsWithAMessage() {
		onboarded();
		MainActivity m = main();
		// The ad SDK reports it is ready; the app then asks for an ad, which the stand-in never fills.
		UnityAds.initialize(m, "test", false, m);
		idle(100);
		assertTrue(AppLog.getLogText().contains("Ads: no ad this time (NO_FILL)"));
		m.bottomNav.setSelectedItemId(R.id.nav_settings);
		m.findViewById(R.id.btnWatchAdSettings).performClick();
		assertEquals("Loading ad…", dialogTitle());
		assertNotNull(m.pendingAdAction);
		idle(15_100);
		assertNull(dialog());
		assertNull(m.pendingAdAction);
		assertEquals("No ad available right now. Please try again in a minute.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getInt("ads_watched_count", 0));
		assertEquals("0 / 10 ads", text(m, R.id.tvAdsCount));
	}

	@Test
	public void offersTheCrashReportOnTheNextStart() throws Exception {
		onboarded();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("render thread broke");
		}, "render");
		t.start();
		t.join();
		assertTrue(prefs().getString("app_crash_log_data", "").contains("render thread broke"));

		MainActivity m = main();
		assertEquals("Klipora crashed last time", dialogTitle());
		assertNull(prefs().getString("app_crash_log_data", null));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Thread: render") && body.contains("render thread broke"));
		// It is offered once.
		main();
		assertNull(dialog());
	}
}
