package app.ui;

import kotlin.Unit;

public final class UnitResult {
	/** The result of a call that completed without a value. */
	public static final Unit INSTANCE = Unit.INSTANCE;
}
