/*
 * The helpers return builders that are still open, so callers can keep appending.
 */
package app.ui;

/** Joins text pieces and numbers into builders. */
public final class TextJoin {
	/**
	 * No instances; every helper is static.
	 */
	private TextJoin() {
	}

	/** pre, n, post. */
	public static StringBuilder wrapInt(int n, String pre, String post) {
		// A null pre throws NullPointerException because it seeds the constructor, while a null
		// post is appended as "null".
		return new StringBuilder(pre).append(n).append(post);
	}

	public static StringBuilder joinWithInts(String a, int x, String b, int y, String c) {
		return new StringBuilder(a).append(x).append(b).append(y).append(c);
	}

	/**
	 * With no parts the builder is empty.
	 */
	public static StringBuilder joinToBuilder(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb;
	}
}
