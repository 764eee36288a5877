/*
 * Supplies a value on demand through its single invoke method.
 */
package app.ui;

public interface Source {
	Object invoke();
}
