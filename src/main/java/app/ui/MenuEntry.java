/*
 * Holds a reference to a MenuModel in a public mutable field.
 */
package app.ui;

public class MenuEntry {
	public MenuModel menu;
}
