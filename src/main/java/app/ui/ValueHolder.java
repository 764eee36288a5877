package app.ui;

/** Holds a platform object whose type is not named where it is stored; kind says which. */
public final class ValueHolder {
	public final Object value;
	public final int kind;

	public ValueHolder(Object value, int kind) {
		this.value = value;
		this.kind = kind;
	}
}
