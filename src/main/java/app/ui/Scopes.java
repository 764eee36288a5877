package app.ui;

public final class Scopes {
	/** The app has no coroutine scope runner for these blocks. */
	public static Object runScoped(CollectBody body, Resumable continuation) {
		throw new UnsupportedOperationException("runScoped is not available");
	}
}
