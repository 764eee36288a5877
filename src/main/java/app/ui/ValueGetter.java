/*
 * An empty class; only the implicit default constructor exists here.
 */
package app.ui;

public class ValueGetter {}
