package app.ui;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads named "pool<kind>-<n>", so a stuck request never keeps the process alive. */
public final class NamedThreadFactory implements ThreadFactory {
	public final int kind;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(int kind) {
		this.kind = kind;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "pool" + kind + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
