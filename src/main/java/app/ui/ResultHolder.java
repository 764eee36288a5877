/*
 * Declares no fields or methods, so its instances carry no state.
 */
package app.ui;

public class ResultHolder {}
