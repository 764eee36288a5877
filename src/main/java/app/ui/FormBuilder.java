package app.ui;

import java.util.ArrayList;
import java.util.UUID;

import okhttp3.MultipartBody;

/** Collects the parts of a multipart form; MultipartForm then sends them. */
public final class FormBuilder {
	public final ByteSequence boundary = new ByteSequence(UUID.randomUUID().toString());
	public final ArrayList<FormPart> parts;
	public ContentType type = ContentTypes.parse("multipart/mixed");

	/** capacity: room for that many parts before the list grows. */
	public FormBuilder(int capacity) {
		this.parts = new ArrayList<>(capacity);
	}

	public FormBuilder setType(ContentType type) {
		this.type = type;
		return this;
	}

	/** A plain text field. */
	public FormBuilder addFormDataPart(String name, String value) {
		parts.add(new FormPart(MultipartBody.Part.createFormData(name, value)));
		return this;
	}
}
