/*
 * Immutable ValueBase pairing an arbitrary value with an integer kind tag.
 */
package app.ui;

public final class TaggedValue extends ValueBase
{
    public final Object value;
    public final int kind;

    public TaggedValue(Object value, int kind)
    {
        this.value = value;
        this.kind = kind;
    }
}
