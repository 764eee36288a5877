package app.ui;

/** Tags a handler of several callback kinds. */
public interface EventHandler {
}
