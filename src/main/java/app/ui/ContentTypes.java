package app.ui;

import okhttp3.MediaType;

public final class ContentTypes {
	private ContentTypes() {
	}

	/** The media type of text, or null when text is not one. */
	public static ContentType parse(String text) {
		MediaType type = text != null && ContentType.PATTERN.matcher(text.trim()).lookingAt() ? MediaType.parse(text) : null;
		return type == null ? null : new ContentType(type);
	}
}
