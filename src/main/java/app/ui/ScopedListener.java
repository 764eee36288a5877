/*
 * A marker interface that adds no members to ListenerBase.
 */
package app.ui;

public interface ScopedListener extends ListenerBase {
}
