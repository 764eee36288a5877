package app.ui;

/**
 * What a full buffer does with a new value: SUSPEND waits for room, DROP_OLDEST drops the oldest
 * buffered value, DROP_LATEST drops the new one (the names of kotlinx's BufferOverflow).
 */
public enum OverflowPolicy {
	SUSPEND, DROP_OLDEST, DROP_LATEST
}
