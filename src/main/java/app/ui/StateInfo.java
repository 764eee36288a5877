/*
 * An empty class that declares no state or behaviour of its own.
 */
package app.ui;

public class StateInfo {
}
