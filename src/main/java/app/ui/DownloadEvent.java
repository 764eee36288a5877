package app.ui;

/** An event to send, with the name of the backend that sends it. */
public final class DownloadEvent {
	public final String backendName;

	public DownloadEvent(String backendName) {
		this.backendName = backendName;
	}
}
