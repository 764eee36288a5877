package app.ui;

/**
 * Supplies a value on request.
 */
public interface ValueProvider {
    /**
     * Returns the supplied value untyped, so callers must cast.
     */
    Object get();
}
