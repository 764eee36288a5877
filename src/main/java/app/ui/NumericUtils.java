package app.ui;

import kotlin.jvm.internal.TypeIntrinsics;

public final class NumericUtils {
	/** Contexts here hold no thread-bound elements, so there is no previous state to keep. */
	public static Object updateThreadContext(ScopeContext context, Object countOrElement) {
		return null;
	}

	/** Nothing was swapped in by updateThreadContext, so nothing is restored. */
	public static void restoreThreadContext(ScopeContext context, Object previous) {
	}

	/** Throws ClassCastException unless function is a function taking arity arguments. */
	public static void checkArity(int arity, Object function) {
		TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity);
	}
}
