package app.ui;

public final class CoroutineIntrinsics {
	/** Fades the first alpha out over the first half of progress and the second in over the rest. */
	public static void splitAlpha(float progress, float[] alphas) {
		if (progress <= 0.5f) {
			alphas[0] = 1.0f - progress * 2.0f;
			alphas[1] = 0.0f;
		} else {
			alphas[0] = 0.0f;
			alphas[1] = progress * 2.0f - 1.0f;
		}
	}

	/** Hands an exception no one handled to the current thread's uncaught-exception handler. */
	public static void handleCoroutineException(ScopeContext context, Throwable exception) {
		Thread thread = Thread.currentThread();
		thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
	}

	/** Contexts here hold no interceptor, so the continuation is returned as it is. */
	public static Resumable intercepted(Resumable continuation) {
		return continuation;
	}

	/** Time left in words: "45 s" under a minute, "3 min" under an hour (minutes rounded up), else "1 h 05 min". */
	public static String formatRemaining(double seconds) {
		long s = Math.max(1, Math.round(seconds));
		if (s < 60) return s + " s";
		long m = (s + 59) / 60;
		if (m < 60) return m + " min";
		return String.format(java.util.Locale.US, "%d h %02d min", m / 60, m % 60);
	}
}
