package app.ui;

import java.util.regex.Pattern;

import okhttp3.MediaType;

/** A media type such as "application/json; charset=utf-8". */
public final class ContentType {
	/** type "/" subtype at the start of a media type text. */
	public static final Pattern PATTERN = Pattern.compile("([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)");

	public final MediaType mediaType;

	public ContentType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public String toString() {
		return mediaType.toString();
	}
}
