package app.ui;

import android.util.Property;

/**
 * The animation target must be a RevealableView and the value a RevealState. Anything else fails
 * the casts.
 */
public final class CircularRevealProperty extends Property {
	public static final CircularRevealProperty CIRCULAR_REVEAL;

	@Override
	public final Object get(final Object o) {
		return ((RevealableView)o).getRevealInfo();
	}

	@Override
	public final void set(final Object o, final Object o2) {
		final RevealState state = (RevealState)o2;
		final RevealableView view = (RevealableView)o;
		view.setRevealInfo(state);
	}

	static {
		CIRCULAR_REVEAL = new CircularRevealProperty(RevealState.class, "circularReveal");
	}

	public CircularRevealProperty(final Class clazz, final String s) {
		super(clazz, s);
	}
}
