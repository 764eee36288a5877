package app.ui;

import java.util.Iterator;

public final class ListUtil {
	/**
	 * Joins the items with separator between prefix and postfix; a null prefix or postfix counts
	 * as empty and a null transform as String.valueOf. defaultsMask, the Kotlin default-argument
	 * mask, is not read.
	 */
	public static String join(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, kotlin.jvm.functions.Function1 transform, int defaultsMask) {
		StringBuilder builder = new StringBuilder();
		if (prefix != null) {
			builder.append(prefix);
		}
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			Object item = iterator.next();
			builder.append(transform != null ? (CharSequence) transform.invoke(item) : String.valueOf(item));
			if (iterator.hasNext()) {
				builder.append(separator);
			}
		}
		if (postfix != null) {
			builder.append(postfix);
		}
		return builder.toString();
	}
}
