/*
 * An abstract layout widget that adds two mutable chain counters, horizontal and vertical, both
 * starting at zero.
 */
package app.ui;

public abstract class WidgetContainer extends LayoutWidget {
	public int horizontalChainCount;
	public int verticalChainCount;
}
