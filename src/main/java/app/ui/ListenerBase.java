/*
 * An empty interface with no methods; it only serves as a type.
 */
package app.ui;

public interface ListenerBase {
}
