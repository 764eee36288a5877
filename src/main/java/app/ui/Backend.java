package app.ui;

/** A transport that sends events (see TaskRunnable 3). */
public interface Backend {
}
