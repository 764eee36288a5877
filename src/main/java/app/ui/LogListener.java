package app.ui;

/** Marks a screen that shows new log lines as they come (AppLog.listeners). */
public interface LogListener {
}
