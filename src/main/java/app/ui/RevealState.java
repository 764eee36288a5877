/*
 * Declares no fields or methods; RevealableView stores and returns it.
 */
package app.ui;

public class RevealState {
}
