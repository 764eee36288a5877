package app.ui;

import android.content.ClipDescription;
import android.view.textclassifier.TextClassifier;

/** How sure the system's text classifier is that the clipboard holds a link (API 31+), 0 to 1. */
public final class ClipClassifier {
	private ClipClassifier() {
	}

	public static float score(ClipDescription description) {
		try {
			return description.getConfidenceScore(TextClassifier.TYPE_URL);
		} catch (RuntimeException notFound) {
			// No link found in the clip.
			return 0f;
		}
	}
}
