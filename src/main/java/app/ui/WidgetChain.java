/*
 * Groups layout widgets along one orientation for a constraint solver. mergeGroups moves this
 * chain's widgets into any chain whose group id equals lastGroupId, and removes this chain from
 * the list when it is empty. attachChain copies the widgets into the target chain and tags each
 * with the target's group id. measureChain loads the container and widgets into the solver,
 * applies chain constraints for the axis, minimizes, and returns the container's solved width or
 * height.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class WidgetChain {
	public static int nextId;
	public ArrayList chainWidgets;
	public int groupId;
	public int lastGroupId;
	public int orientation;
	public ArrayList widgets;

	public final void mergeGroups(final ArrayList chains) {
		final int size = this.widgets.size();
		// A lastGroupId of -1 turns merging off, and so does an empty chain.
		if (this.lastGroupId != -1 && size > 0) {
			for (int i = 0; i < chains.size(); ++i) {
				final WidgetChain widgetChain = (WidgetChain)chains.get(i);
				if (this.lastGroupId == widgetChain.groupId) {
					this.attachChain(this.orientation, widgetChain);
				}
			}
		}
		// The size was read before merging. Merging never shrinks this chain, so a chain that
		// started empty is removed.
		if (size == 0) {
			chains.remove(this);
		}
	}

	public final int measureChain(final EquationSolver solver, int axis) {
		final ArrayList widgets = this.widgets;
		if (widgets.size() == 0) {
			return 0;
		}
		final WidgetContainer container = (WidgetContainer)((LayoutWidget)widgets.get(0)).parent;
		// The solver is reset before and after measuring so that no state carries over between
		// chains.
		solver.reset();
		container.addToSolver(solver, false);
		for (int j = 0; j < widgets.size(); ++j) {
			((LayoutWidget)widgets.get(j)).addToSolver(solver, false);
		}
		// Axis 0 is horizontal and axis 1 is vertical. Chain constraints are added only when the
		// container has chains on that axis.
		if (axis == 0 && container.horizontalChainCount > 0) {
			ChainSolver.applyChain(container, solver, widgets, 0);
		}
		if (axis == 1 && container.verticalChainCount > 0) {
			ChainSolver.applyChain(container, solver, widgets, 1);
		}
		try {
			solver.minimize();
		}
		catch (final Exception error) {
			error.printStackTrace();
		}
		// chainWidgets is rebuilt on every call with one entry per widget.
		this.chainWidgets = new ArrayList();
		for (int j = 0; j < widgets.size(); ++j) {
			final LayoutWidget widget = (LayoutWidget) widgets.get(j);
			final CoroutineElementKeys result = new CoroutineElementKeys();
			new WeakReference<LayoutWidget>(widget);
			EquationSolver.variableValue(widget.left);
			EquationSolver.variableValue(widget.top);
			EquationSolver.variableValue(widget.right);
			EquationSolver.variableValue(widget.bottom);
			EquationSolver.variableValue(widget.baseline);
			this.chainWidgets.add(result);
		}
		// For example, a solved container with left 0 and right 720 returns 720 for axis 0.
		if (axis == 0) {
			final int left = EquationSolver.variableValue(container.left);
			final int right = EquationSolver.variableValue(container.right);
			solver.reset();
			return right - left;
		}
		final int top = EquationSolver.variableValue(container.top);
		final int bottom = EquationSolver.variableValue(container.bottom);
		solver.reset();
		return bottom - top;
	}

	public final void attachChain(final int orientation, final WidgetChain widgetChain) {
		final int groupId = widgetChain.groupId;
		final ArrayList widgets = this.widgets;
		for (int size = widgets.size(), i = 0; i < size; ++i) {
			final LayoutWidget widget = (LayoutWidget)widgets.get(i);
			// The contains check keeps the target from getting duplicates when chains share
			// widgets.
			if (!widgetChain.widgets.contains(widget)) {
				widgetChain.widgets.add(widget);
			}
			// Orientation 0 sets the horizontal group; any other value sets the vertical group.
			if (orientation == 0) {
				widget.horizontalGroup = groupId;
			}
			else {
				widget.verticalGroup = groupId;
			}
		}
		this.lastGroupId = groupId;
	}

	@Override
	public final String toString() {
		// Orientations 0, 1 and 2 print Horizontal, Vertical and Both. Any other value prints
		// Unknown.
		String s = new StringBuilder().append((this.orientation == 0) ? "Horizontal" : ((this.orientation == 1) ? "Vertical" : ((this.orientation == 2) ? "Both" : "Unknown"))).append(" [").append(this.groupId).append("] <").toString();
		final ArrayList widgets = this.widgets;
		for (int size = widgets.size(), i = 0; i < size; ++i) {
			s = StringBuild.startWith(s, " ").append(((LayoutWidget)widgets.get(i)).debugName).toString();
		}
		return Texts.concat(s, " >");
	}
}
