package app.ui;

import android.app.LocaleManager;
import android.os.LocaleList;

/** The platform's per-app locales (API 33+); the manager is passed untyped for older call sites. */
public final class LocaleListApi {
	private LocaleListApi() {
	}

	public static LocaleList fromManager(Object localeManager) {
		return ((LocaleManager) localeManager).getApplicationLocales();
	}

	public static void applyToManager(Object localeManager, LocaleList locales) {
		((LocaleManager) localeManager).setApplicationLocales(locales);
	}
}
