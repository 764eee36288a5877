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
}
