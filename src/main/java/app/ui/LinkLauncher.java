package app.ui;

/** Starts the activity of an ad link (see LinkOpener.open). */
public interface LinkLauncher {
}
