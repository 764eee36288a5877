/*
 * Subclass of RandomBase that adds no members of its own.
 */
package app.ui;

public class ModernRandom extends RandomBase {}
