package app.ui;

/** One audio track of a video: language code, display label, and whether it is the original audio. */
public final class AudioLangOption {
	public final String code;
	public final String label;
	public final boolean original;

	public AudioLangOption(String code, String label, boolean original) {
		this.code = code;
		this.label = label;
		this.original = original;
	}
}
