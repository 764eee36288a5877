package app.ui;

/**
 * What a full buffer does with a new value: SUSPEND waits for room, DROP_OLDEST drops the oldest
 * buffered value (the names of kotlinx's BufferOverflow).
 */
public enum OverflowPolicy {
	SUSPEND, DROP_OLDEST
}
