/*
 * Asks for window insets to be applied to a view once that view is attached to a window.
 */
package app.ui;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewAttachedCallback implements View.OnAttachStateChangeListener {
    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        // Removes itself first, so the request happens once per registration.
        view.removeOnAttachStateChangeListener(this);
        WeakHashMap viewMap = ViewUtils.weakViewMap;
        ViewCompatImpl.requestApplyInsets(view);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
    }
}
