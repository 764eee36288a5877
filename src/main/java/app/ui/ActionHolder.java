package app.ui;

/** An action run later (DispatchRunnable 6). */
public final class ActionHolder {
	public Runnable action;

	public static void runAction(ActionHolder holder) {
		Runnable a = holder.action;
		if (a != null) a.run();
	}
}
