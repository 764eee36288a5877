/*
 * Gives the item at an index as an untyped object.
 */
package app.ui;

public interface ListSource {
	Object get(int index);
}
