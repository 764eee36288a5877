package app.ui;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** Rules of the caption data model: JSON round trips, the layout's limits, positions and play width. */
public class CaptionModelRulesTest {
	@Test
	public void styleAndLayoutSurviveJson() throws Exception {
		CaptionStyle s = new CaptionStyle();
		s.id = "neon";
		s.name = "Neon";
		s.fontKey = "bebas";
		s.mode = 5;
		s.fontSize = 72.5f;
		s.sizeScale = 1.25f;
		s.textColor = 0xFF112233;
		s.highlightColor = 0xFF445566;
		s.outlineWidth = 6f;
		s.outlineColor = 0xFF00FFFF;
		s.glow = 4f;
		s.shadowRadius = 2f;
		s.shadowColor = 0x80000000;
		s.backgroundBox = true;
		s.boxColor = 0xCC101010;
		s.wordsPerChunk = 5;
		s.maxLines = 1;
		s.allCaps = false;
		s.emphasizeKeywords = false;
		s.showProgress = true;
		s.multiColor = true;
		s.fadeIn = false;
		s.extraBold = true;
		// Through text, as the preferences store it.
		JSONObject json = new JSONObject(s.toJson().toString());
		assertEquals(json.toString(), CaptionStyle.fromJson(json).toJson().toString());

		// Keys it lacks keep the defaults.
		CaptionStyle partial = CaptionStyle.fromJson(new JSONObject("{\"mode\":4}"));
		assertEquals(4, partial.mode);
		assertEquals(new CaptionStyle().toJson().put("mode", 4).toString(), partial.toJson().toString());

		CaptionLayout l = new CaptionLayout(0.4f, 0.3f, 0.7f, 0.2f);
		l.aspectRatio = 1f;
		CaptionLayout back = CaptionLayout.fromJson(new JSONObject(l.toJson().toString()));
		assertEquals(l.toJson().toString(), back.toJson().toString());
	}

	@Test
	public void clampKeepsTheBoxInsideTheFrame() {
		CaptionLayout l = new CaptionLayout(0.95f, -0.1f, 1.4f, 0.01f);
		l.clamp();
		// Width 0.25-1 and height 0.05-0.6; then the centre keeps the whole box inside.
		assertEquals(1f, l.width, 1e-6);
		assertEquals(0.05f, l.height, 1e-6);
		assertEquals(0.5f, l.centerX, 1e-6);
		assertEquals(0.025f, l.centerY, 1e-6);

		l = new CaptionLayout(0.9f, 0.5f, 0.5f, 0.2f);
		l.clamp();
		assertEquals(0.75f, l.centerX, 1e-6);
	}

	@Test
	public void positionsAreTopCentreAndBottom() {
		CaptionLayout l = new CaptionLayout();
		l.setPosition(0);
		assertEquals(0.18f, l.centerY, 1e-6);
		l.setPosition(1);
		assertEquals(0.5f, l.centerY, 1e-6);
		l.setPosition(2);
		assertEquals(0.72f, l.centerY, 1e-6);
		// A tall box at the top still fits: its centre moves down to half its height.
		l.height = 0.5f;
		l.setPosition(0);
		assertEquals(0.25f, l.centerY, 1e-6);
	}

	@Test
	public void playWidthFollowsTheFrame() {
		CaptionLayout l = new CaptionLayout();
		assertEquals(720, l.playResX());
		l.aspectRatio = 1f;
		assertEquals(720, l.playResX());
		// 16:9 at a height of 720 is 1280 wide; widths are even.
		l.aspectRatio = 16f / 9f;
		assertEquals(1280, l.playResX());
		l.aspectRatio = 1.3f;
		assertEquals(936, l.playResX());
		// The preview scales against the same width.
		assertEquals(936f, l.referenceWidth(), 0f);
	}
}
