package app.ui;

public class ContinuationOwner {
	/** The suspend function this continuation re-enters is not part of the app. */
	public static Object handle(ContinuationOwner owner, Object argument, Continuation continuation) {
		throw new UnsupportedOperationException("handle is not available");
	}
}
