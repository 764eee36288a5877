package app.ui;

public class Texts {
	public static String concat(final String first, final String second) {
		return first + second;
	}

	/** The string forms of all parts, one after another. */
	public static String join(final Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
