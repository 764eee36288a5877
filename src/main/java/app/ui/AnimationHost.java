/*
 * Holds a single public owner reference of any type.
 */
package app.ui;

public class AnimationHost {
	public Object owner;
}
