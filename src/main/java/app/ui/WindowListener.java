package app.ui;

/** Listens to a WindowSlider. */
public interface WindowListener {
}
