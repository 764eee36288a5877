package app.ui;

import okhttp3.MultipartBody;

/** One part of a multipart form. */
public final class FormPart {
	public final MultipartBody.Part part;

	public FormPart(MultipartBody.Part part) {
		this.part = part;
	}
}
