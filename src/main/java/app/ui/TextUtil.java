package app.ui;

/** String-building helper for the ASS writer. */
public final class TextUtil {
	private TextUtil() {
	}

	public static StringBuilder builderOf(String text) {
		return new StringBuilder(text);
	}
}
