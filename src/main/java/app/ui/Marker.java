package app.ui;

/**
 * A named sentinel value, compared by identity; toString gives its symbol.
 */
public final class Marker {
	public final String symbol;

	public Marker(String symbol, int kind) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
