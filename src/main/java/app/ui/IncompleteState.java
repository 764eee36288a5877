/*
 * Gives access to an ActiveTerminal through getList and reports whether isActive holds.
 */
package app.ui;

public interface IncompleteState {
	ActiveTerminal getList();

	boolean isActive();
}
