package app.ui;

/**
 * Compare-and-set and plain-set operations on a {@link FutureState} and its waiters.
 */
public abstract class AtomicHelper {
	public abstract boolean casListeners(FutureState ref, Listener expect, Listener update);

	public abstract void setWaiterThread(Waiter waiter, Thread newValue);

	public abstract void setWaiterNext(Waiter waiter, Waiter newValue);

	public abstract boolean casWaiters(FutureState ref, Waiter expect, Waiter update);

	public abstract boolean casValue(FutureState ref, Object expect, Object update);

	// ---- The legal notice of the screens ----

	/** The notice while it is shown; null once accepted. */
	public static AppDialog legalNotice;

	/**
	 * Shows the legal notice over the screen until the user accepts it (DialogClickListener 1);
	 * declining (0) leaves the app.
	 */
	public static void applyTo(AppContext host) {
		if (host.isFinishing() || CaptionSupport.getAppPrefs(host).getBoolean("legal_notice_accepted_v1", false)) return;
		// A notice left from a screen that was closed or recreated is replaced.
		if (legalNotice != null) {
			try {
				legalNotice.dismiss();
			} catch (Throwable ignored) {
			}
		}
		DialogBuilder b = new DialogBuilder(host);
		b.params.title = "Before you start";
		b.params.message = "This app cuts short clips from videos you choose. Use only videos you own or may reuse, "
				+ "and respect the rights of their creators.\n\n"
				+ "Your Gemini and Groq keys stay encrypted on this phone. The video's audio and transcript are sent "
				+ "to Google Gemini and Groq with your keys to find the best moments, under their own terms.\n\n"
				+ "AI picks and captions can be wrong: check your shorts before you post them.";
		b.params.cancelable = false;
		b.setPositiveButton("I agree", new DialogClickListener(host, 1));
		b.setNegativeButton("Decline", new DialogClickListener(host, 0));
		legalNotice = b.show();
	}
}
