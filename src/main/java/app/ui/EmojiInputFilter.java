/*
 * An empty class: it has no fields or methods and keeps no state.
 */
package app.ui;

public class EmojiInputFilter {
}
