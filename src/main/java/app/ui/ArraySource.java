/*
 * An interface that returns an object for an integer index.
 */
package app.ui;

public interface ArraySource {
	Object get(int index);
}
