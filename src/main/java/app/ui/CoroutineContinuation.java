/*
 * Empty class that carries no fields or methods.
 */
package app.ui;

public class CoroutineContinuation {}
