package app.ui;

import android.view.DisplayCutout;

import java.util.Objects;

public final class DisplayCutoutCompat2 {
    public final DisplayCutout cutout;

    public DisplayCutoutCompat2(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match means subclasses never compare equal. The wrapped cutouts are
        // compared with Objects.equals.
        if (obj != null && DisplayCutoutCompat2.class == obj.getClass()) {
            DisplayCutoutCompat2 displayCutoutCompat2 = (DisplayCutoutCompat2)obj;
            return Objects.equals(this.cutout, displayCutoutCompat2.cutout);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.cutout);
    }

    @Override
    public final String toString() {
        return "DisplayCutoutCompat{" + this.cutout + "}";
    }
}
