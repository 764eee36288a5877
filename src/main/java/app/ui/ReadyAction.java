package app.ui;

/** Kind 15: marks its holder ready, on the holder's executor. */
public final class ReadyAction implements Runnable {
	public final PagerHolder owner;
	public final int kind;

	public ReadyAction(PagerHolder owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void run() {
		owner.ready = true;
	}
}
