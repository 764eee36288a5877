package app.ui;

/** The scoped block that collects flow into collector. */
public final class CollectBody {
	public final FlowSink collector;
	public final ProducerFlow flow;
	public final Resumable completion;

	public CollectBody(FlowSink collector, ProducerFlow flow, Resumable completion, int kind) {
		this.collector = collector;
		this.flow = flow;
		this.completion = completion;
	}
}
