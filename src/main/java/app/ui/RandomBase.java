/*
 * An empty class: it has no fields, constructors or methods of its own.
 */
package app.ui;

public class RandomBase {}
