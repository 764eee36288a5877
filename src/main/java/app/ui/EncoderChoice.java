package app.ui;

/**
 * The video encoder to use for one output size. Not available means software encoding
 * (libx264); available with no codec name means the list could not be read.
 */
public final class EncoderChoice {
	public boolean available;
	public String codecName;
	/** "cbr", "vbr" or null for the encoder's default. */
	public String bitrateMode;
	/** "high", "main" or null for baseline. */
	public String profile;
	public String pixelFormat;
	public String detail;
	public int maxBitrateKbps;
	public int minBitrateKbps;
	public boolean qpBounds;

	public String describe() {
		if (!available) {
			return "software (" + detail + ")";
		}
		if (codecName == null) {
			return "hardware (" + detail + ")";
		}
		return "hardware " + codecName + (bitrateMode != null ? " " + bitrateMode : "") + (profile != null ? " " + profile : "")
				+ " " + pixelFormat;
	}
}
