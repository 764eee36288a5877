package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Static helpers around the app's "AppConfig" preferences, the stored AI keys and caption scripts. */
public final class CaptionSupport {
    /** The one pair of preference names the API keys are read and saved under (encrypted as "enc_" + name). */
    public static final String GEMINI_KEY = "gemini_api_key";
    public static final String GROQ_KEY = "groq_api_key";

    // Gemini keys are "AIza" plus 35 characters, or the newer "AQ." form; Groq keys are "gsk_" plus 52.
    static final Pattern GEMINI_KEY_FORMAT = Pattern.compile("(AIza[0-9A-Za-z_-]{30,}|AQ\\.[0-9A-Za-z_.-]{30,})");
    static final Pattern GROQ_KEY_FORMAT = Pattern.compile("gsk_[0-9A-Za-z]{40,}");

    private CaptionSupport() {
    }

    public static SharedPreferences getAppPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    /** The stored Gemini key, decrypted; "" when none is set. */
    public static String getGeminiKey(Context context) {
        return CaptionStyles.Companion.readEncryptedPref(context, GEMINI_KEY);
    }

    /** The stored Groq key, decrypted; "" when none is set. */
    public static String getGroqKey(Context context) {
        return CaptionStyles.Companion.readEncryptedPref(context, GROQ_KEY);
    }

    /** A format check only: whether the service accepts the key shows on its first request. */
    public static boolean isValidGeminiKey(String key) {
        return key != null && GEMINI_KEY_FORMAT.matcher(key).matches();
    }

    public static boolean isValidGroqKey(String key) {
        return key != null && GROQ_KEY_FORMAT.matcher(key).matches();
    }

    /**
     * Counts the letters of the words by script: {Devanagari, Latin, Arabic}. Digits, punctuation
     * and other scripts are not counted.
     */
    public static int[] countScriptChars(List words) {
        int[] counts = new int[3];
        if (words == null) return counts;
        for (Object word : words) {
            String text = ((CaptionSegment) word).text;
            if (text == null) continue;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isLetter(cp) && Character.getType(cp) != Character.NON_SPACING_MARK
                        && Character.getType(cp) != Character.COMBINING_SPACING_MARK) continue;
                Character.UnicodeScript script = Character.UnicodeScript.of(cp);
                if (script == Character.UnicodeScript.DEVANAGARI) counts[0]++;
                else if (script == Character.UnicodeScript.LATIN) counts[1]++;
                else if (script == Character.UnicodeScript.ARABIC) counts[2]++;
            }
        }
        return counts;
    }

    /**
     * How the words must change to be shown in the chosen caption script ("roman", "deva" or "en"):
     * "keep" when they already suit it, "roman" or "deva" to transliterate them into that script
     * (ClipAiService.convertScript), "translate" to translate them into English (translateLines).
     * Words without any counted letters are kept as they are.
     */
    public static String decideTransliterationMode(List words, String language, String script) {
        int[] counts = countScriptChars(words);
        int total = counts[0] + counts[1] + counts[2];
        if (total == 0) return "keep";
        String lang = language == null ? "" : language;
        if ("en".equals(script)) {
            // English captions: English speech stays; other speech, or non-Latin text when the
            // language is unknown, is translated.
            if (lang.equals("en")) return "keep";
            if (lang.isEmpty() && counts[1] * 2 > total) return "keep";
            return "translate";
        }
        if ("deva".equals(script)) {
            return counts[0] * 2 > total ? "keep" : "deva";
        }
        // Roman (Hinglish) captions, the default script.
        return counts[1] * 2 > total ? "keep" : "roman";
    }

    /** Saves both AI keys (trimmed, encrypted) under the names the getters read. */
    public static void saveKeys(Context context, String geminiKey, String groqKey) {
        CaptionStyles.Companion.saveEncryptedPref(context, GEMINI_KEY, geminiKey);
        CaptionStyles.Companion.saveEncryptedPref(context, GROQ_KEY, groqKey);
    }

    // ---- Screens: scaled context, unlocks and caption settings ----

    /** 24 h of PRO, 1 h of HD export, 1 h of high-speed download. */
    public static final long PREMIUM_MILLIS = 24L * 60 * 60 * 1000;
    public static final long HD_MILLIS = 60L * 60 * 1000;
    public static final long HIGH_SPEED_MILLIS = 60L * 60 * 1000;

    /**
     * The context with the system font scale kept between 0.85 and 1.15, so very large or small
     * system text does not break the fixed layouts.
     */
    public static Context withScaledDensity(Context base) {
        Configuration current = base.getResources().getConfiguration();
        float scale = Math.max(0.85f, Math.min(1.15f, current.fontScale));
        if (scale == current.fontScale) return base;
        Configuration conf = new Configuration(current);
        conf.fontScale = scale;
        return base.createConfigurationContext(conf);
    }

    /**
     * Now, as far as unlocks are concerned: the clock never goes back behind the latest time seen,
     * so setting the phone's clock back does not stretch an unlock.
     */
    public static synchronized long getTrustedTimeMillis(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        long now = System.currentTimeMillis();
        long seen = prefs.getLong("trusted_time_seen", 0);
        if (now < seen) return seen;
        // Stored at most once a minute.
        if (now - seen > 60_000L) prefs.edit().putLong("trusted_time_seen", now).apply();
        return now;
    }

    /** Time left of an unlock that started at `at` and lasts `duration`; 0 when none was started or it ended. */
    public static long remainingUnlockMillis(long now, long at, long duration) {
        if (at <= 0) return 0;
        return Math.max(0, Math.min(duration, at + duration - now));
    }

    /** PRO: 24 h from the tenth completed ad. */
    public static boolean hasPremium(Context context) {
        return remainingUnlockMillis(getTrustedTimeMillis(context),
                getAppPrefs(context).getLong("premium_unlock_time", 0), PREMIUM_MILLIS) > 0;
    }

    /** Videos that may still get captions without PRO, 0 to 5 (one per ad). */
    public static int getCaptionCredits(Context context) {
        return Math.max(0, Math.min(5, getAppPrefs(context).getInt("caption_credits", 0)));
    }

    public static boolean hasCaptionAccess(Context context) {
        return hasPremium(context) || getCaptionCredits(context) > 0;
    }

    public static boolean hasFaceTrackAccess(Context context) {
        return hasPremium(context) || getAppPrefs(context).getInt("face_track_credits", 0) > 0;
    }

    /** Time left of the 1 h HD unlock that one ad gives. */
    public static long getHdRemainingMillis(Context context) {
        return remainingUnlockMillis(getTrustedTimeMillis(context),
                getAppPrefs(context).getLong("hd_unlock_time", 0), HD_MILLIS);
    }

    public static boolean hasHdAccess(Context context) {
        return hasPremium(context) || getHdRemainingMillis(context) > 0;
    }

    /** High-speed download may be used: PRO, or 1 h after an ad. */
    public static boolean isHighSpeedEnabled(Context context) {
        return hasPremium(context) || remainingUnlockMillis(getTrustedTimeMillis(context),
                getAppPrefs(context).getLong("high_speed_unlock_time", 0), HIGH_SPEED_MILLIS) > 0;
    }

    /** High-speed download is allowed and switched on. */
    public static boolean hasHighSpeedUnlock(Context context) {
        return isHighSpeedEnabled(context) && getAppPrefs(context).getBoolean("high_speed", false);
    }

    /** "roman" (Hinglish, the default), "deva" (Hindi script) or "en" (English). */
    public static String getCaptionScript(Context context) {
        return getAppPrefs(context).getString("caption_script", "roman");
    }

    public static String languageName(String script) {
        return "deva".equals(script) ? "Hindi" : "en".equals(script) ? "English" : "Hinglish";
    }

    /** The caption style chosen in the studio, else the default preset. */
    public static CaptionStyle loadCaptionStyle(Context context) {
        String json = getAppPrefs(context).getString("caption_style_json", null);
        if (json != null) {
            try {
                return CaptionStyle.fromJson(new JSONObject(json));
            } catch (Exception ignored) {
            }
        }
        return CaptionStyles.defaultStyle();
    }

    /** Preference name of the caption layout saved for an orientation: 1 portrait, 2 square, 3 wide. */
    public static String layoutKey(int orientation) {
        return "caption_layout_" + AspectUtils.aspectName(orientation).toLowerCase(Locale.US);
    }

    /** The caption layout saved for the aspect (1 portrait, 2 square, 3 wide), else the default box for that frame. */
    public static CaptionLayout loadCaptionLayout(Context context, int aspect) {
        String json = getAppPrefs(context).getString(layoutKey(aspect), null);
        if (json != null) {
            try {
                return CaptionLayout.fromJson(new JSONObject(json));
            } catch (Exception ignored) {
            }
        }
        CaptionLayout layout = new CaptionLayout();
        layout.aspectRatio = aspect == 2 ? 1f : aspect == 3 ? 16f / 9f : 9f / 16f;
        return layout;
    }

    /**
     * Older versions kept captions and face tracking on as plain switches with no unlock behind
     * them. Once, those switches are turned off where the feature is not unlocked now.
     */
    public static synchronized void migrateV17Switches(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs.getBoolean("migrated_v17", false)) return;
        SharedPreferences.Editor e = prefs.edit().putBoolean("migrated_v17", true);
        if (!hasCaptionAccess(context)) e.putBoolean("caption_enabled", false);
        if (!hasFaceTrackAccess(context)) e.putBoolean("face_track", false);
        e.apply();
    }

    /**
     * Older versions stored unlock times that may lie ahead of now (a clock set forward, then
     * back). Once, such times are moved back to now, so no unlock lasts longer than its length.
     */
    public static synchronized void migrateV18Unlocks(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        if (prefs.getBoolean("migrated_v18", false)) return;
        long now = getTrustedTimeMillis(context);
        SharedPreferences.Editor e = prefs.edit().putBoolean("migrated_v18", true);
        for (String key : new String[]{"premium_unlock_time", "hd_unlock_time", "high_speed_unlock_time"}) {
            if (prefs.getLong(key, 0) > now) e.putLong(key, now);
        }
        e.apply();
    }
}
