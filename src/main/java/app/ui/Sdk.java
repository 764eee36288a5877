package app.ui;

import android.os.Build;

public final class Sdk {
	/** The Android API level this runs on. */
	public static final Integer apiLevel = Build.VERSION.SDK_INT;
}
