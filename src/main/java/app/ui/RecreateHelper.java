package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What DispatchRunnable 0 needs to recreate an activity on old platforms: the main handler, the
 * platform's stop method and fields when found, and each activity's token and owner record.
 * Nothing fills the method and fields, so the plain recreate() is used.
 */
public final class RecreateHelper {
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static Method method;
	public static Field shadowField;
	public static Field shadowFieldAlt;
	public static final Map<Activity, Object> tokenMap = new WeakHashMap<>();
	public static final Map<Activity, Object> ownerMap = new WeakHashMap<>();

	private RecreateHelper() {
	}
}
