package app.ui;

/** A shape corner's size. */
public class CornerValue {
}
