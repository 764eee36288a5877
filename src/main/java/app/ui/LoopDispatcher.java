/*
 * An empty class with no members; it only names a type.
 */
package app.ui;

public class LoopDispatcher {}
