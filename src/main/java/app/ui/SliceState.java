package app.ui;

/**
 * Plain mutable holder with no constructor; fields start as null or 0.
 */
public final class SliceState
{
    public ItemHolder source;
    public int startIndex;
    public int endIndex;
    public int sliceCount;
    public int partIndex;
}
