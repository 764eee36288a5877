package app.ui;

/**
 * Holds the emoji support instance; null while there is none.
 */
public final class EmojiSupport {
	public static volatile Object instance;
}
