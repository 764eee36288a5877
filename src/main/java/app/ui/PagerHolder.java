package app.ui;

public class PagerHolder {
	/** The pager that PageStepListener moves. */
	public Object pager;
}
