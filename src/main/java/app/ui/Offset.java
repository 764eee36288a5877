/*
 * Mutable pair of float coordinates, both starting at zero.
 */
package app.ui;

public final class Offset {
    public float x;
    public float y;
}
