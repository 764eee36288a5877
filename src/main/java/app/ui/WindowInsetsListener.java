/*
 * Callback that takes a view, its insets snapshot and initial padding spec, and returns an
 * InsetsSnapshot.
 */
package app.ui;

import android.view.View;

public interface WindowInsetsListener {
    InsetsSnapshot applyWindowInsets(View view, InsetsSnapshot insets,
            ViewPaddingSpec initialPadding);
}
