package app.ui;

import org.json.JSONObject;

/** FormatUtil's pick from a format list, with the audio language it aimed at ("" when none is stated). */
public final class FormatSelection extends FormatChoice {
	public String languageInfo = "";

	public FormatSelection(int kind, JSONObject format) {
		super(kind, format);
		this.verified = !format.optString("language", "").isEmpty();
	}
}
