package app.ui;

/** An event's encoded bytes with their encoding name. */
public final class Payload {
	public final String encoding;
	public final byte[] bytes;

	public Payload(String encoding, byte[] bytes) {
		this.encoding = encoding;
		this.bytes = bytes;
	}
}
