/*
 * An unchecked exception with only the implicit no-argument constructor.
 */
package app.ui;

public class InternalCoroutineException extends RuntimeException {}
