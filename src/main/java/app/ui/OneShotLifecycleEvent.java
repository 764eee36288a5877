/*
 * Runnable that sends a single lifecycle event to a registry, at most once no matter how often it
 * runs.
 */
package app.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

public final class OneShotLifecycleEvent implements Runnable {
    public final LifecycleRegistry registry;
    public final Lifecycle.Event event;
    public boolean dispatched;

    public OneShotLifecycleEvent(LifecycleRegistry registry, Lifecycle.Event event) {
        Checks.checkNotNull(registry, "registry");
        Checks.checkNotNull(event, "event");
        this.registry = registry;
        this.event = event;
    }

    @Override
    public final void run() {
        if(!this.dispatched) {
            this.registry.handleLifecycleEvent(this.event);
            // The flag is set only after dispatch returns, so if dispatch throws the flag stays
            // unset and a later run tries again.
            this.dispatched = true;
        }
    }
}
