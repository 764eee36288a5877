package app.ui;

public class StringBuild {
	public static StringBuilder startWith(final String first, final String second) {
		return new StringBuilder().append(first).append(second);
	}

	/** The prefix followed by the number, e.g. (403, "HTTP ") gives "HTTP 403". */
	public static String withPrefix(final int value, final String prefix) {
		return prefix + value;
	}

	/** Category code of a stored name: PODCAST 1, MOVIES 2, GAMING 3, anything else 4. */
	public static int parseCategory(final String name) {
		if ("PODCAST".equals(name)) return 1;
		if ("MOVIES".equals(name)) return 2;
		if ("GAMING".equals(name)) return 3;
		return 4;
	}

	/** Stored name of a category code: 1 PODCAST, 2 MOVIES, 3 GAMING, anything else OTHER. */
	public static String categoryName(final int category) {
		return category == 1 ? "PODCAST" : category == 2 ? "MOVIES" : category == 3 ? "GAMING" : "OTHER";
	}

	/** The count between two texts, e.g. (3, " • ", " unlocked") gives " • 3 unlocked". */
	public static String countLabel(final int count, final String before, final String after) {
		return before + count + after;
	}
}
