/*
 * Holds a mutable left and top position, both starting at 0.
 */
package app.ui;

public class ItemInfo {
	public int left;
	public int top;
}
