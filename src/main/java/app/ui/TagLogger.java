/*
 * shared() always returns one instance, and forTag returns the tag unchanged.
 */
package app.ui;

/**
 * Logger that drops its messages.
 */
public final class TagLogger {
	private static final TagLogger SHARED = new TagLogger();

	public static String forTag(final String tag) {
		return tag;
	}

	public static TagLogger shared() {
		return SHARED;
	}

	public void log() {
	}
}
