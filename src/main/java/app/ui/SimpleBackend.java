package app.ui;

/** A backend that stamps each payload with its own encoding before it is stored. */
public final class SimpleBackend implements Backend {
	public final String encoding;

	public SimpleBackend(String encoding) {
		this.encoding = encoding;
	}

	public Payload decorate(Payload payload) {
		return new Payload(encoding, payload.bytes);
	}
}
