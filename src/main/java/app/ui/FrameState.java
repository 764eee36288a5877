package app.ui;

import java.util.function.IntBinaryOperator;

/** Frame counter updates: 0 keeps the smaller value, 1 the larger. */
public final class FrameState implements IntBinaryOperator {
	public final int mode;

	public FrameState(int mode) {
		this.mode = mode;
	}

	@Override
	public int applyAsInt(int left, int right) {
		return mode == 0 ? Math.min(left, right) : Math.max(left, right);
	}
}
