/*
 * Loads the whole record file from the app's files directory as UTF-8 text and pulls out the first
 * application_locales attribute value with a regex.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the app locales AppCompat recorded in its file before API 33 ("" when none). */
public final class LocaleStore {
	public static final String FILE_NAME = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file";

	private LocaleStore() {
	}

	public static String readLocaleTags(Context context) {
		String xml;
		try {
			xml = new String(Files.readAllBytes(new File(context.getFilesDir(), FILE_NAME).toPath()), StandardCharsets.UTF_8);
		} catch (Exception missing) {
			return "";
		}
		Matcher m = Pattern.compile("application_locales=\"([^\"]*)\"").matcher(xml);
		// An attribute with nothing between its quotes also gives an empty string.
		return m.find() ? m.group(1) : "";
	}
}
