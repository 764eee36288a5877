/*
 * Declares no fields or methods; instances carry nothing but their type.
 */
package app.ui;

public class StyleOwner {
}
