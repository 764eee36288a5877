package app.ui;

public final class ResultUtils {
	/** Profile format versions by API level: 24-25, 26, 27, 28-30, 31-34. */
	public static final byte[] keyApi24 = {'0', '0', '1', 0};
	public static final byte[] keyApi26 = {'0', '0', '5', 0};
	public static final byte[] keyApi27 = {'0', '0', '9', 0};
	public static final byte[] keyApi28 = {'0', '1', '0', 0};
	public static final byte[] keyApi31 = {'0', '1', '5', 0};

	/** A failed result holding exception. */
	public static Object failure(Throwable exception) {
		return new Outcome(exception);
	}
}
