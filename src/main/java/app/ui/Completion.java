/*
 * Empty class; it carries no state or behaviour.
 */
package app.ui;

public class Completion {}
