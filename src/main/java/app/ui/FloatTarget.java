/*
 * Anything that accepts a float through a single setValue call.
 */
package app.ui;

public interface FloatTarget {
	void setValue(float value);
}
