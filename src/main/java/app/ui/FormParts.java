package app.ui;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class FormParts {
	private FormParts() {
	}

	/** A form-data part named name; fileName, when not null, marks it as an uploaded file. */
	public static FormPart create(String name, String fileName, RequestBody body) {
		return new FormPart(MultipartBody.Part.createFormData(name, fileName, body));
	}
}
