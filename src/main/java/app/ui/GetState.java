/*
 * An empty class with no members beyond what Object gives.
 */
package app.ui;

public class GetState {}
