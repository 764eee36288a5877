/*
 * Holds one mutable, untyped item reference, which stays null until a caller sets it.
 */
package app.ui;

public class VisibilityCallback {
	public Object item;
}
