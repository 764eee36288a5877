package app.ui;

/** Collects values into the channel of scope. */
public final class ChannelSink {
	public final ProducerHandle scope;

	public ChannelSink(ProducerHandle scope, int kind) {
		this.scope = scope;
	}
}
