package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A screen delegate that knows its app context (LocaleHost); the live ones are listed weakly so
 * StartupTask 0 can ask the platform for the app's locales.
 */
public abstract class AppLocales {
	public static final ArrayList<WeakReference<AppLocales>> refs = new ArrayList<>();
	/** Iterates refs, skipping nothing; its iterator is a WeakIterator. */
	public static final Iterable<Object> activeRefs = () -> new WeakIterator(refs.iterator());
	/** Locales to use before API 33, null when none were set. */
	public static LocaleListHolder fallbackLocales;
	public static volatile boolean initialized;
}
