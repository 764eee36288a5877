package app.ui;

public class PagerHolder {
	/** The pager that PageStepListener moves. */
	public Object pager;
	/** The executor the holder's ReadyAction runs on (DispatchRunnable default case), and whether it ran. */
	public Object executorHolder;
	public volatile boolean ready;
}
