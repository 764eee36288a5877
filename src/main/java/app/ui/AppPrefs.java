package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings store, the "AppConfig" preferences. */
public final class AppPrefs {
	private AppPrefs() {
	}

	public static SharedPreferences of(Context context) {
		return context.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
	}
}
