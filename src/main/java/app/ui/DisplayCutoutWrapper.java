/*
 * A value wrapper around a DisplayCutout, which may be null: equality and hash code follow the
 * wrapped cutout, so wrappers of equal cutouts act as the same key.
 */
package app.ui;

import android.view.DisplayCutout;

import java.util.Objects;

public final class DisplayCutoutWrapper {
    public final DisplayCutout cutout;

    public DisplayCutoutWrapper(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match means subclasses never compare equal. The wrapped cutouts are
        // compared with Objects.equals.
        if (obj != null && DisplayCutoutWrapper.class == obj.getClass()) {
            DisplayCutoutWrapper other = (DisplayCutoutWrapper)obj;
            return Objects.equals(this.cutout, other.cutout);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Objects.hashCode gives 0 for a null cutout, matching equals, which treats two null
        // cutouts as equal.
        return Objects.hashCode(this.cutout);
    }

    @Override
    public final String toString() {
        // The label says DisplayCutoutCompat rather than this class's name.
        return "DisplayCutoutCompat{" + this.cutout + "}";
    }
}
