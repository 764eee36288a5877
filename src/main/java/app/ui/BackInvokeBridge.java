/*
 * Singleton that builds OnBackInvokedCallback objects and registers or unregisters them on an
 * OnBackInvokedDispatcher.
 */
package app.ui;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackInvokeBridge
{
    public static final BackInvokeBridge INSTANCE;

    static
    {
        INSTANCE = new BackInvokeBridge();
    }

    public final OnBackInvokedCallback createCallback(Source onBackInvoked)
    {
        // Wraps the given Source in a BackCallbackLambda tagged 2.
        return new BackCallbackLambda(onBackInvoked, 2);
    }

    /**
     * Arguments are typed Object and cast here, so anything other than an OnBackInvokedDispatcher
     * and an OnBackInvokedCallback throws ClassCastException.
     */
    public final void registerCallback(Object dispatcher, int priority, Object callback)
    {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregisterCallback(Object dispatcher, Object callback)
    {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
