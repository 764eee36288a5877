/*
 * An abstract box with edges, a baseline and group numbers that each subclass adds to an
 * EquationSolver.
 */
package app.ui;

public abstract class LayoutWidget {
	public LayoutWidget parent;
	public float left;
	public float top;
	public float right;
	public float bottom;
	public float baseline;
	public String debugName;
	public int horizontalGroup;
	public int verticalGroup;

	public abstract void addToSolver(EquationSolver solver, boolean optimize);
}
