package app.ui;

/** Id read before each emoji trace section (DispatchRunnable 8); sections are not numbered, so it is 0. */
public final class TraceIds {
	public static final int ID = 0;

	private TraceIds() {
	}
}
