/*
 * Mutable holder of a source item with from and to coordinate pairs.
 */
package app.ui;

public final class SliceState
{
    public ItemHolder source;
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
}
