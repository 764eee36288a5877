/*
 * An empty class; it declares no fields, so instances hold no state.
 */
package app.ui;

public class ViewPaddingSpec {
}
