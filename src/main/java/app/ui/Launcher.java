package app.ui;

public final class Launcher {
	/** The app has no coroutine launcher for these blocks. */
	public static void launch(ProducerHandle scope, ScopeContext context, CollectTask block, int start) {
		throw new UnsupportedOperationException("launch is not available");
	}
}
