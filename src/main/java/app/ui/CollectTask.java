package app.ui;

/** The launched block that collects flow into sink. */
public final class CollectTask {
	public final FlowSource flow;
	public final ChannelSink sink;
	public final Resumable completion;

	public CollectTask(FlowSource flow, ChannelSink sink, Resumable completion, int kind) {
		this.flow = flow;
		this.sink = sink;
		this.completion = completion;
	}
}
