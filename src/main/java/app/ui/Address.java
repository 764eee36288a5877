package app.ui;

/** The server a Route leads to. Route is a remnant that nothing uses; it only needs the type. */
public final class Address {
}
