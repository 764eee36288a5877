/*
 * An EndIconHandler subclass that adds nothing of its own.
 */
package app.ui;

public class FadingIconHandler extends EndIconHandler {
}
