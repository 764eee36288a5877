/*
 * Declares no members; instances carry no state and offer no behavior.
 */
package app.ui;

public class ValueSetter {}
