/*
 * Holds one mutable, raw-typed list that starts empty and is never replaced.
 */
package app.ui;

import java.util.ArrayList;

public final class ListHolder {
    public final ArrayList items = new ArrayList<>();
}
