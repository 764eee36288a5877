/*
 * Holds an array of ErrorHandlers as a HandlerSource, storing the array reference as passed.
 */
package app.ui;

public final class CompositeHandlers implements HandlerSource {
    public final ErrorHandler[] handlers;

    public CompositeHandlers(ErrorHandler[] handlers) {
        this.handlers = handlers;
    }
}
