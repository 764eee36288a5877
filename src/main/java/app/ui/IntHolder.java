/*
 * Mutable serializable int box whose string form is the number.
 */
package app.ui;

import java.io.Serializable;

public final class IntHolder implements Serializable {
    public int value;

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
