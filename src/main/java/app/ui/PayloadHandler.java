package app.ui;

/** Receives a payload (MainUiTask 2 hands it over on another thread). */
public interface PayloadHandler {
	void handle(Payload payload);
}
