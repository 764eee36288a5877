package app.ui;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class SuspendState {
	/** The marker a suspending call returns when it suspended. */
	public static final Object COROUTINE_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
}
