package app.ui;

public abstract class EquationSolver {
	public abstract void reset();

	public abstract void minimize() throws Exception;

	/**
	 * Rounds a solved value to the nearest int.
	 */
	public static int variableValue(final float value) {
		return (int) (value + 0.5f);
	}
}
