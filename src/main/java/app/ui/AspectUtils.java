package app.ui;

import java.util.List;

public final class AspectUtils {
	private AspectUtils() {
	}

	/** The element n places from the end: 1 is the last. */
	public static Object fromEnd(List list, int n) {
		return list.get(list.size() - n);
	}

	/** A builder holding a, b and c in that order. */
	public static StringBuilder newBuilder(String a, String b, String c) {
		return new StringBuilder(a).append(b).append(c);
	}

	public static String concat(String a, String b, String c) {
		return a + b + c;
	}

	/** Appends x, then y, to builder and returns the whole text. */
	public static String appendAndBuild(String x, String y, StringBuilder builder) {
		return builder.append(x).append(y).toString();
	}

	/** Aspect code of a stored name: "SQUARE" 2, "LANDSCAPE" (or "WIDE") 3, anything else portrait 1. */
	public static int parseAspect(String name) {
		if ("SQUARE".equalsIgnoreCase(name)) return 2;
		if ("LANDSCAPE".equalsIgnoreCase(name) || "WIDE".equalsIgnoreCase(name)) return 3;
		return 1;
	}

	/** Stored name of an aspect code: 2 "SQUARE", 3 "LANDSCAPE", anything else "PORTRAIT". */
	public static String aspectName(int aspect) {
		return aspect == 2 ? "SQUARE" : aspect == 3 ? "LANDSCAPE" : "PORTRAIT";
	}

	/** The ratio shown for an aspect code: "1:1", "16:9" or "9:16". */
	public static String frameLabel(int aspect) {
		return aspect == 2 ? "1:1" : aspect == 3 ? "16:9" : "9:16";
	}

	/** 0-based position of a caption animation mode (CaptionStyle.mode runs from 1). */
	public static int animationOrdinal(int mode) {
		return Math.max(0, mode - 1);
	}

	public static String suffix(String text, String suffix) {
		return text + suffix;
	}
}
