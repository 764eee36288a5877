/*
 * Exposes one shared instance that adds nothing to CallbacksBase.
 */
package app.ui;

public final class DefaultCallbacks extends CallbacksBase {
    public static final DefaultCallbacks INSTANCE = new DefaultCallbacks();
}
