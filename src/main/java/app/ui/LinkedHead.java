/*
 * An abstract type whose subclasses report through isRemoved whether they are removed.
 */
package app.ui;

public abstract class LinkedHead {
	public abstract boolean isRemoved();
}
