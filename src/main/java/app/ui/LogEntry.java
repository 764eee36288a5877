package app.ui;

/** One line of the app log: its time stamp ("HH:mm:ss"), text and whether it reports an error. */
public final class LogEntry {
	public final String time;
	public final String message;
	public final boolean error;

	public LogEntry(String time, String message, boolean error) {
		this.time = time;
		this.message = message;
		this.error = error;
	}
}
