package app.ui;

/** A job without a body: active from the start (or not), with an optional parent job. */
public class AudioSink {
	public volatile boolean active;
	public AudioSink parent;

	public AudioSink(boolean active) {
		this.active = active;
	}

	/** Attaches to parent; null makes this a root job. */
	public void initParent(AudioSink parent) {
		this.parent = parent;
	}
}
