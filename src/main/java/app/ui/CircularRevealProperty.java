/*
 * Exposes a RevealableView's reveal info as a Property named circularReveal. Property animators
 * can then read and write RevealState values, which pass through getRevealInfo and setRevealInfo.
 */
package app.ui;

import android.util.Property;

public final class CircularRevealProperty extends Property {
	/**
	 * A shared instance that is created once in the static initializer.
	 */
	public static final CircularRevealProperty CIRCULAR_REVEAL;

	@Override
	public final Object get(final Object target) {
		return ((RevealableView)target).getRevealInfo();
	}

	@Override
	public final void set(final Object target, final Object value) {
		final RevealState state = (RevealState)value;
		final RevealableView view = (RevealableView)target;
		view.setRevealInfo(state);
	}

	static {
		CIRCULAR_REVEAL = new CircularRevealProperty(RevealState.class, "circularReveal");
	}

	public CircularRevealProperty(final Class valueType, final String name) {
		super(valueType, name);
	}
}
