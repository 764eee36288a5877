package app.ui;

import java.util.ArrayList;

public final class ChainSolver {
	/**
	 * Chain constraints are not implemented here, so this always throws.
	 */
	public static void applyChain(final WidgetContainer container, final EquationSolver solver, final ArrayList widgets, final int orientation) {
		throw new UnsupportedOperationException("chain constraints");
	}
}
