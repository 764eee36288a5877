package app.ui;

import android.os.LocaleList;

public final class LocaleStringConverter {
	private LocaleStringConverter() {
	}

	/** "en-US,hi" gives the list of those locales; "" the empty list. */
	public static LocaleList fromTag(String tags) {
		return LocaleList.forLanguageTags(tags);
	}
}
