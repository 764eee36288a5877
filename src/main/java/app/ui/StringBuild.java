package app.ui;

public class StringBuild {
	public static StringBuilder startWith(final String first, final String second) {
		return new StringBuilder().append(first).append(second);
	}

	/** The prefix followed by the number, e.g. (403, "HTTP ") gives "HTTP 403". */
	public static String withPrefix(final int value, final String prefix) {
		return prefix + value;
	}
}
