/*
 * Marker interface with no methods; implementing it only adds a type.
 */
package app.ui;

public interface OptionsTag {
}
