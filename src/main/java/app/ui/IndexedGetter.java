/*
 * Maps an index to an element, reading from a ListSource when kind is 0 and from an ArraySource
 * for any other kind; a source of the wrong type fails the cast.
 */
package app.ui;

import java.util.function.IntFunction;

public final class IndexedGetter implements IntFunction {
    public final int kind;
    public final IndexedSource source;

    public IndexedGetter(IndexedSource source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object apply(int index) {
        switch (kind) {
            case 0: return ((ListSource) source).get(index);
            default: return ((ArraySource) source).get(index);
        }
    }
}
