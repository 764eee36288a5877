package com.draronia.shortsmaker;

import static com.draronia.shortsmaker.MainTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.chip.ChipGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.CaptionSupport;
import app.ui.FeatureFlags;
import app.ui.JobRequest;
import com.draronia.shortsmaker.core.ProcessingService;

/** The rules the main screens rest on: key checks, unlock gates and the error card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainTestSupport.App.class, qualifiers = "w400dp-h820dp")
public class MainScreenRulesTest {
	static final String GEMINI = "AIzaSyD3moK3yF0rTh3L0calStandInServ1ce0", GROQ = "gsk_" + "k".repeat(52);

	@Before
	public void setUp() {
		reset();
	}

	void keys(OnboardingActivity o, String gemini, String groq, String geminiBadge, String groqBadge) {
		o.geminiKeyInput.setText(gemini);
		o.groqKeyInput.setText(groq);
		assertEquals(gemini, geminiBadge, text(o, R.id.tvGeminiValidBadge));
		assertEquals(groq, groqBadge, text(o, R.id.tvGroqValidBadge));
	}

	@Test
	public void onboardingChecksTheKeyFormats() {
		// A stored key that no longer passes sends the main screen back to onboarding, filled in.
		prefs().edit().putBoolean("is_onboarding_done", true).putBoolean("legal_notice_accepted_v1", true).commit();
		CaptionSupport.saveKeys(context(), "AIza-too-short", GROQ);
		MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(gate.isFinishing());
		OnboardingActivity o = Robolectric.buildActivity(OnboardingActivity.class, shadowOf(gate).getNextStartedActivity()).setup().get();
		assertEquals("AIza-too-short", o.geminiKeyInput.getText().toString());
		assertEquals("Starts with AIza… or AQ.", text(o, R.id.tvGeminiValidBadge));
		assertEquals("✓ Valid", text(o, R.id.tvGroqValidBadge));
		assertFalse(o.nextButton.isEnabled());
		assertEquals("Add your Gemini and Groq keys to start", text(o, R.id.tvOnboardHint));
		// Next re-checks the keys itself: nothing is saved.
		o.nextButton.performClick();
		assertFalse(o.isFinishing());
		assertEquals("AIza-too-short", CaptionSupport.getGeminiKey(o));

		keys(o, "", "gsk-" + "k".repeat(52), "Required", "Starts with gsk_…");
		keys(o, "aiza" + "k".repeat(35), "gsk_" + "k".repeat(39), "Starts with AIza… or AQ.", "Starts with gsk_…");
		keys(o, "AQ." + "Ab_-.9".repeat(6), "gsk_" + "k".repeat(45) + "!", "✓ Valid", "Starts with gsk_…");
		assertFalse(o.nextButton.isEnabled());
		keys(o, "  " + GEMINI + " ", GROQ, "✓ Valid", "✓ Valid");
		assertTrue(o.nextButton.isEnabled());
		o.nextButton.performClick();
		assertTrue(o.isFinishing());
		assertEquals(GEMINI, CaptionSupport.getGeminiKey(o));
	}

	@Test
	public void premiumOptionsStayLockedWithoutAdsOrPro() {
		onboarded();
		long now = System.currentTimeMillis();
		// PRO and 1080p unlocked long ago have run out.
		prefs().edit().putLong("premium_unlock_time", now - 25 * 3600_000L).putLong("hd_unlock_time", now - 2 * 3600_000L).commit();
		MainActivity m = main();
		assertEquals(View.GONE, m.badgePro.getVisibility());
		m.chipCounts[2].performClick();
		assertEquals(R.id.chipCount1, m.chipGroupShortsCount.getCheckedChipId());
		assertEquals("Unlock 3 shorts", dialogTitle());
		press(DialogInterface.BUTTON_NEGATIVE);

		m.switchCaptions.performClick();
		assertFalse(m.switchCaptions.isChecked());
		assertEquals("Unlock captions", dialogTitle());
		assertEquals("Premium • 1 ad = captions on 1 video", text(m, R.id.tvCaptionSummary));
		m.switchFaceTrack.performClick();
		assertFalse(m.switchFaceTrack.isChecked());
		assertEquals("Unlock AI face tracking", dialogTitle());
		m.findViewById(R.id.chipExp1080).performClick();
		assertEquals("Unlock 1080p HD", dialogTitle());
		assertEquals(R.id.chipExp720, ((ChipGroup) m.findViewById(R.id.chipGroupExport)).getCheckedChipId());
		assertEquals(0, prefs().getInt("video_quality", 0));
		m.switchHighSpeed.performClick();
		assertFalse(m.switchHighSpeed.isChecked());
		assertEquals("Unlock high-speed download", dialogTitle());
		assertEquals("Off (up to 3 MB/s) • 1 ad unlocks 1 hour", text(m, R.id.tvHighSpeedStatus));

		assertEquals("1 ad each, for this session", text(m, R.id.rowPremShortsSub));
		assertEquals("1 ad = your next podcast", text(m, R.id.rowPremFaceSub));
	}

	@Test
	public void adRewardsAndProUnlockThem() {
		onboarded();
		long now = System.currentTimeMillis();
		// What watched ads leave behind: 3 shorts for this session, credits and 1-hour unlocks.
		MainActivity.countUnlocked[2] = true;
		prefs().edit().putInt("caption_credits", 2).putInt("face_track_credits", 1).putLong("hd_unlock_time", now)
				.putLong("high_speed_unlock_time", now).commit();
		MainActivity m = main();
		m.chipCounts[2].performClick();
		assertEquals(R.id.chipCount3, m.chipGroupShortsCount.getCheckedChipId());
		assertNull(dialog());
		m.chipCounts[3].performClick();
		assertEquals("Unlock 4 shorts", dialogTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		m.switchCaptions.setChecked(false);
		m.switchCaptions.performClick();
		assertTrue(prefs().getBoolean("caption_enabled", false));
		assertTrue(text(m, R.id.tvCaptionSummary), text(m, R.id.tvCaptionSummary).endsWith(" • 2 videos unlocked"));
		m.switchFaceTrack.setChecked(false);
		m.switchFaceTrack.performClick();
		assertEquals("On for podcasts (auto-detected): the camera follows the speaker • 1 unlocked", text(m, R.id.tvFaceTrackSummary));
		m.findViewById(R.id.chipExp1080).performClick();
		assertEquals(1, prefs().getInt("video_quality", 0));
		m.switchHighSpeed.performClick();
		assertTrue(prefs().getBoolean("high_speed", false));
		assertTrue(text(m, R.id.tvHighSpeedStatus), text(m, R.id.tvHighSpeedStatus).matches("⚡ Active: (59m \\d\\d|60m 00)s left"));
		assertEquals("Unlocked now: 3 • others 1 ad each", text(m, R.id.rowPremShortsSub));
		assertTrue(text(m, R.id.rowPremHdSub), text(m, R.id.rowPremHdSub).matches("On • (59|60) min left"));
		assertNull(dialog());

		// PRO, 24 hours from the tenth ad, opens every count.
		prefs().edit().putLong("premium_unlock_time", now).commit();
		MainActivity pro = main();
		assertEquals(View.VISIBLE, pro.badgePro.getVisibility());
		assertTrue(text(pro, R.id.tvTimerCountdown).matches("PRO active: 23:59:\\d\\d"));
		pro.chipCounts[5].performClick();
		assertEquals(R.id.chipCountAuto, pro.chipGroupShortsCount.getCheckedChipId());
		assertNull(dialog());
		assertEquals("Unlocked with PRO (unlimited)", text(pro, R.id.rowPremFaceSub));
	}

	@Test
	public void errorCardOffersRetryForShortsAndTheFixForBackgroundStops() {
		onboarded();
		MainActivity m = main();
		FeatureFlags f = FeatureFlags.INSTANCE;
		JobRequest shorts = new JobRequest();
		shorts.kind = 1;
		shorts.url = "https://www.youtube.com/watch?v=" + MainTestSupport.VIDEO;
		m.currentRequest = shorts;
		f.finish(4, "No speech found in this video");
		idle(100);
		assertEquals(View.VISIBLE, m.cardError.getVisibility());
		assertEquals("Couldn't create shorts", text(m, R.id.tvErrorTitle));
		assertEquals(View.VISIBLE, m.findViewById(R.id.btnErrorRetry).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.btnErrorFix).getVisibility());
		m.findViewById(R.id.btnErrorRetry).performClick();
		assertSame(shorts, ProcessingService.pendingJob);
		assertTrue(f.isRunning());
		idle(300);
		assertEquals(View.GONE, m.cardError.getVisibility());

		// A caption job is not retried from the card; a stop in the background offers the fix.
		JobRequest captions = new JobRequest();
		captions.kind = 2;
		m.currentRequest = captions;
		f.finish(4, "The phone stopped Klipora in the background");
		idle(100);
		assertEquals(View.GONE, m.findViewById(R.id.btnErrorRetry).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.btnErrorFix).getVisibility());
		m.findViewById(R.id.btnErrorClose).performClick();
		idle(300);
		assertEquals(View.GONE, m.cardError.getVisibility());

		// A job the phone ended with the process is offered again on the next start, from the saved request.
		m.sourceUrl = shorts.url;
		m.videoTitle = "Saved title";
		m.chipGroupFrame.check(R.id.chipFrameFit);
		m.startJob();
		f.state = 1;
		ProcessingService.pendingJob = null;
		MainActivity next = main();
		assertEquals("Processing was stopped", text(next, R.id.tvErrorTitle));
		assertFalse(prefs().getBoolean("job_alive", true));
		next.findViewById(R.id.btnErrorRetry).performClick();
		JobRequest again = ProcessingService.pendingJob;
		assertEquals(shorts.url, again.url);
		assertEquals("Saved title", again.title);
		assertEquals("FIT", again.frame.name());
		f.state = 1;
		next.findViewById(R.id.btnErrorFix).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(next).getNextStartedActivity().getAction());
	}
}
