/*
 * Supplies a view's outline from a source object whose kind depends on type: 0 is a Chip, 1 is a
 * RoundedShape and any other value is a PathShape. The source is cast on every call, so it must
 * match the type given at construction.
 */
package app.ui;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;

public final class ShapeOutlineProvider extends ViewOutlineProvider {
    public final int type;
    public final Object source;

    public ShapeOutlineProvider(Object source, int type) {
        this.type = type;
        this.source = source;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        int type = this.type; Object source = this.source;
        switch (type) {
            case 0:
                Drawable chipDrawable = ((Chip) source).getChipDrawable();
                if (chipDrawable != null) chipDrawable.getOutline(outline);
                else outline.setAlpha(0.0f);
                break;
            case 1:
                RoundedShape roundedShape = (RoundedShape) source;
                // Nothing is set when the shape is missing or its bounds are empty, so the outline
                // keeps its incoming state.
                if (roundedShape.shape != null && !roundedShape.bounds.isEmpty())
                    outline.setRoundRect((int) roundedShape.bounds.left, (int) roundedShape.bounds.top, (int) roundedShape.bounds.right, (int) roundedShape.bounds.bottom, roundedShape.cornerRadius);
                break;
            default:
                Path path = ((PathShape) source).path;
                // Empty paths are skipped.
                if (!path.isEmpty()) outline.setPath(path);
        }
    }
}
