package app.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Ties a view model's saved state to a lifecycle: attached once, detached when the lifecycle is destroyed. */
public final class SavedStateHandleController implements LifecycleEventObserver {
	public boolean isAttached;
	public StateRegistry registry;

	public void attachToLifecycle(Lifecycle lifecycle, StateRegistry registry) {
		if (isAttached) throw new IllegalStateException("Already attached to lifecycleOwner");
		isAttached = true;
		this.registry = registry;
		lifecycle.addObserver(this);
	}

	@Override
	public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
		if (event == Lifecycle.Event.ON_DESTROY) {
			isAttached = false;
			source.getLifecycle().removeObserver(this);
		}
	}
}
