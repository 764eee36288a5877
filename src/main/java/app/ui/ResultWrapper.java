/*
 * An immutable wrapper around an Outcome whose toString is the Outcome's toString.
 */
package app.ui;

public final class ResultWrapper {
	public final Outcome result;

	public ResultWrapper(final Outcome result) {
		this.result = result;
	}

	@Override
	public final String toString() {
		return this.result.toString();
	}
}
