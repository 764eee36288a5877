/*
 * Declares an empty class; it has no fields or methods of its own.
 */
package app.ui;

public class TransitionParams {
}
