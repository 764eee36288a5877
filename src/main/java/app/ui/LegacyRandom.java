/*
 * Adds nothing to RandomBase; it only gives that behaviour another type.
 */
package app.ui;

public class LegacyRandom extends RandomBase {}
