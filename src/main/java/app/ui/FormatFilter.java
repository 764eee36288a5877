package app.ui;

public class FormatFilter {
	/** Resumes the continuation with value. */
	public static void resumeCancellable(Object value, Resumable continuation) {
		continuation.resumeWith(value);
	}

	/** The suspend function this state machine re-enters is not part of the app. */
	public static Object runSuspended(Object first, Object second, Object third, Continuation continuation) {
		throw new UnsupportedOperationException("runSuspended is not available");
	}

	/**
	 * The audio language to download: preferred when some audio stream states it, else the
	 * language of the stream ranked highest by language_preference (the original track), else ""
	 * when no stream states a language.
	 */
	public static String pickLanguage(org.json.JSONObject info, String preferred) {
		if (hasLanguage(info, preferred))
			return preferred;
		String best = "";
		int bestRank = Integer.MIN_VALUE;
		org.json.JSONArray formats = info == null ? null : info.optJSONArray("formats");
		for (int i = 0; formats != null && i < formats.length(); i++) {
			org.json.JSONObject f = formats.optJSONObject(i);
			String lang = f == null || !isAudioOnly(f) ? "" : f.optString("language", "");
			if (!lang.isEmpty() && !"null".equals(lang) && f.optInt("language_preference", -1) > bestRank) {
				bestRank = f.optInt("language_preference", -1);
				best = lang;
			}
		}
		return best;
	}

	/** Whether some audio-only stream of info is in language. */
	public static boolean hasLanguage(org.json.JSONObject info, String language) {
		org.json.JSONArray formats = info == null ? null : info.optJSONArray("formats");
		if (language == null || language.isEmpty() || formats == null)
			return false;
		for (int i = 0; i < formats.length(); i++) {
			org.json.JSONObject f = formats.optJSONObject(i);
			if (f != null && isAudioOnly(f) && sameLanguage(f.optString("language", ""), language))
				return true;
		}
		return false;
	}

	/** Without a language to filter by (filter false), every stream passes; else only streams in language. */
	public static boolean matchesLanguage(String language, org.json.JSONObject format, boolean filter) {
		return !filter || language == null || language.isEmpty() || sameLanguage(format.optString("language", ""), language);
	}

	// "en-US" is "en", but a descriptive track ("en-desc") is only itself.
	static boolean sameLanguage(String a, String b) {
		a = a.toLowerCase(java.util.Locale.US);
		b = b.toLowerCase(java.util.Locale.US);
		if (a.equals(b))
			return true;
		if (a.isEmpty() || b.isEmpty() || a.endsWith("-desc") || b.endsWith("-desc"))
			return false;
		return a.split("-")[0].equals(b.split("-")[0]);
	}

	static boolean isAudioOnly(org.json.JSONObject f) {
		String v = f.optString("vcodec", "none"), a = f.optString("acodec", "none");
		return (v.isEmpty() || "none".equals(v)) && !a.isEmpty() && !"none".equals(a);
	}
}
