package app.ui;

/** What a full buffer does with a new value. */
public enum OverflowPolicy {
	SUSPEND
}
