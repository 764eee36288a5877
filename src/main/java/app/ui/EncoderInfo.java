package app.ui;

/** What one H.264 encoder of the device offers. */
public final class EncoderInfo {
	public String name;
	public boolean hardware;
	/** The encoder's MediaCodecInfo.VideoCapabilities (kind 6). */
	public ValueHolder videoCaps;
	public int maxBitrateKbps;
	public int minBitrateKbps;
	public boolean cbr;
	public boolean vbr;
	public boolean highProfile;
	public boolean mainProfile;
	public boolean semiPlanar;
	public boolean planar;
	public boolean flexible;
	public boolean qpBounds;

	@Override
	public String toString() {
		return hardware ? name : name + " (software)";
	}
}
