package app.ui;

/**
 * Subtype of Handle that adds no members.
 */
public interface ScopedHandle extends Handle {
}
