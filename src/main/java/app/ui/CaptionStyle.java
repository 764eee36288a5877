/*
 * Holds one caption look as public mutable fields that start at the defaults shown. toJson writes
 * every field under a key spelled like the field. fromJson starts from a fresh default instance
 * and overwrites only the keys it finds, so a round trip through toJson and fromJson gives the
 * fields back. Colour fields are packed ARGB ints with alpha in the top byte. Opaque colours have
 * the top bit set, so they are stored in JSON as negative numbers.
 */
package app.ui;

import org.json.JSONObject;

/**
 * One caption look: font, animation mode, colours, outline, shadow, box and line limits. Modes:
 * 1 line by line, 2 word highlight, 3 pop, 4 karaoke, 5 pill, 6 word reveal.
 */
public class CaptionStyle {
	public String id = "";
	public String name = "";
	public String fontKey = "montserrat";
	/**
	 * Mode 1, line by line, is used unless a stored style names another mode.
	 */
	public int mode = 1;
	public float fontSize = 60f;
	/** User scale on top of fontSize, 0.6 to 1.6. */
	public float sizeScale = 1f;
	public int textColor = 0xFFFFFFFF;
	public int highlightColor = 0xFFFFE500;
	public float outlineWidth = 4f;
	/** Colour of the outline and of the glow. */
	public int outlineColor = 0xFF000000;
	/**
	 * Defaults to 0, so there is no glow until it is set.
	 */
	public float glow;
	/**
	 * Defaults to 0, so no shadow is drawn until a radius is set.
	 */
	public float shadowRadius;
	/**
	 * Black with alpha 0x99 (153 of 255), so the shadow is partly transparent.
	 */
	public int shadowColor = 0x99000000;
	/**
	 * Defaults to false, so text has no box behind it and boxColor goes unused until this is true.
	 */
	public boolean backgroundBox;
	public int boxColor = 0x99000000;
	/**
	 * Defaults to 3 words per block.
	 */
	public int wordsPerChunk = 3;
	/**
	 * Defaults to at most 2 lines per block.
	 */
	public int maxLines = 2;
	public boolean allCaps = true;
	public boolean emphasizeKeywords = true;
	public boolean showProgress;
	/** Cycles the active word through four colours. */
	public boolean multiColor;
	/** Blocks fade in when they appear after a pause. */
	public boolean fadeIn = true;
	public boolean extraBold;

	/**
	 * Every field is put, so the JSON holds all 23 keys, even those still at their defaults.
	 */
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id).put("name", name).put("fontKey", fontKey).put("mode", mode)
					.put("fontSize", fontSize).put("sizeScale", sizeScale)
					.put("textColor", textColor).put("highlightColor", highlightColor)
					.put("outlineWidth", outlineWidth).put("outlineColor", outlineColor)
					.put("glow", glow).put("shadowRadius", shadowRadius).put("shadowColor", shadowColor)
					.put("backgroundBox", backgroundBox).put("boxColor", boxColor)
					.put("wordsPerChunk", wordsPerChunk).put("maxLines", maxLines)
					.put("allCaps", allCaps).put("emphasizeKeywords", emphasizeKeywords)
					.put("showProgress", showProgress).put("multiColor", multiColor)
					.put("fadeIn", fadeIn).put("extraBold", extraBold);
		} catch (org.json.JSONException e) {
			// Android's JSONObject.put throws JSONException when a float field is NaN or infinite;
			// it surfaces here as an unchecked exception.
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** Missing keys keep the defaults. */
	public static CaptionStyle fromJson(JSONObject o) {
		// Starts from the defaults so each opt call below can fall back to the field's current
		// value.
		CaptionStyle s = new CaptionStyle();
		s.id = o.optString("id", s.id);
		s.name = o.optString("name", s.name);
		s.fontKey = o.optString("fontKey", s.fontKey);
		// A key that holds a non-numeric value also falls back to the default, since optInt
		// returns the fallback when it cannot coerce.
		s.mode = o.optInt("mode", s.mode);
		// Floats were written widened to double, so narrowing back to float restores the same
		// value.
		s.fontSize = (float) o.optDouble("fontSize", s.fontSize);
		s.sizeScale = (float) o.optDouble("sizeScale", s.sizeScale);
		// A stored negative number is kept as is, so an opaque colour such as 0xFFFFFFFF comes
		// back unchanged.
		s.textColor = o.optInt("textColor", s.textColor);
		s.highlightColor = o.optInt("highlightColor", s.highlightColor);
		s.outlineWidth = (float) o.optDouble("outlineWidth", s.outlineWidth);
		s.outlineColor = o.optInt("outlineColor", s.outlineColor);
		s.glow = (float) o.optDouble("glow", s.glow);
		s.shadowRadius = (float) o.optDouble("shadowRadius", s.shadowRadius);
		s.shadowColor = o.optInt("shadowColor", s.shadowColor);
		s.backgroundBox = o.optBoolean("backgroundBox", s.backgroundBox);
		s.boxColor = o.optInt("boxColor", s.boxColor);
		s.wordsPerChunk = o.optInt("wordsPerChunk", s.wordsPerChunk);
		s.maxLines = o.optInt("maxLines", s.maxLines);
		s.allCaps = o.optBoolean("allCaps", s.allCaps);
		s.emphasizeKeywords = o.optBoolean("emphasizeKeywords", s.emphasizeKeywords);
		s.showProgress = o.optBoolean("showProgress", s.showProgress);
		s.multiColor = o.optBoolean("multiColor", s.multiColor);
		s.fadeIn = o.optBoolean("fadeIn", s.fadeIn);
		s.extraBold = o.optBoolean("extraBold", s.extraBold);
		return s;
	}
}
