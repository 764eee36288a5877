/*
 * An empty class with no members; it only serves as a type.
 */
package app.ui;

public class Listener {
}
