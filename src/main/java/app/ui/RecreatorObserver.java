package app.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Waits for the lifecycle to start, then stops watching it and schedules the registry's recreation step. */
public final class RecreatorObserver implements LifecycleEventObserver {
	public final Lifecycle lifecycle;
	public final StateRegistry registry;

	public RecreatorObserver(Lifecycle lifecycle, StateRegistry registry) {
		this.lifecycle = lifecycle;
		this.registry = registry;
	}

	@Override
	public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
		if (event == Lifecycle.Event.ON_START) {
			lifecycle.removeObserver(this);
			registry.scheduleRecreation();
		}
	}
}
