/*
 * A list head that returns itself as its own list and always reports that it is active and not
 * removed.
 */
package app.ui;

public final class ActiveTerminal extends LinkedHead implements IncompleteState {
	@Override
	public final ActiveTerminal getList() {
		return this;
	}

	@Override
	public final boolean isRemoved() {
		return false;
	}

	@Override
	public final boolean isActive() {
		return true;
	}
}
