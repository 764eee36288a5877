package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Reads the audio tracks of a video from its format lists. */
public final class JsonFormatHelper {
	private JsonFormatHelper() {
	}

	/**
	 * The audio languages of a video, one per language code, in the order first seen; descriptive
	 * (audio description) tracks are left out. Reads a YouTube player response
	 * (streamingData.adaptiveFormats[].audioTrack) or a yt-dlp info object (formats[] with
	 * language, format_note and language_preference, 10 marking the original). Null gives an empty
	 * list.
	 */
	public static List<AudioLangOption> listAudioLanguages(JSONObject info) {
		LinkedHashMap<String, AudioLangOption> byCode = new LinkedHashMap<>();
		if (info == null) return new ArrayList<>();
		JSONObject streaming = info.optJSONObject("streamingData");
		JSONArray adaptive = streaming == null ? null : streaming.optJSONArray("adaptiveFormats");
		if (adaptive != null) {
			for (int i = 0; i < adaptive.length(); i++) {
				JSONObject f = adaptive.optJSONObject(i);
				JSONObject track = f == null ? null : f.optJSONObject("audioTrack");
				if (track == null) continue;
				String name = track.optString("displayName", "");
				String code = track.optString("id", "");
				// "en.4" is the track id of language "en".
				if (code.contains(".")) code = code.substring(0, code.indexOf('.'));
				add(byCode, code, name, name.toLowerCase(Locale.US).contains("original"));
			}
		}
		JSONArray formats = info.optJSONArray("formats");
		if (formats != null) {
			for (int i = 0; i < formats.length(); i++) {
				JSONObject f = formats.optJSONObject(i);
				if (f == null || "none".equals(f.optString("acodec", ""))) continue;
				String code = f.optString("language", "");
				String note = f.optString("format_note", "");
				// format_note is "English (default), drc": the track name comes before " (" or ",".
				int cut = note.length();
				for (String sep : new String[]{" (default)", ","}) {
					int at = note.indexOf(sep);
					if (at >= 0) cut = Math.min(cut, at);
				}
				add(byCode, code, note.substring(0, cut), f.optInt("language_preference", -1) >= 10);
			}
		}
		return new ArrayList<>(byCode.values());
	}

	static void add(LinkedHashMap<String, AudioLangOption> byCode, String code, String name, boolean original) {
		if (code == null || code.isEmpty() || "null".equals(code) || code.endsWith("-desc")
				|| name.toLowerCase(Locale.US).contains("descriptive")) return;
		String label = name.replaceAll("(?i)\\boriginal\\b", "").trim();
		if (label.isEmpty()) label = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
		if (label.isEmpty()) label = code;
		AudioLangOption known = byCode.get(code);
		if (known == null || (original && !known.original)) {
			byCode.put(code, new AudioLangOption(code, known != null ? known.label : label, original || (known != null && known.original)));
		}
	}

	/** The code of the original audio, else of the first track; "" for an empty list. */
	public static String defaultLangCode(List<AudioLangOption> options) {
		if (options == null || options.isEmpty()) return "";
		for (AudioLangOption o : options) {
			if (o.original) return o.code;
		}
		return options.get(0).code;
	}
}
