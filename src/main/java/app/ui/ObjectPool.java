package app.ui;

public final class ObjectPool {
	/** The shared pool, created on first use. */
	public static ObjectPool instance;
	public final int capacity;

	public ObjectPool(int capacity) {
		this.capacity = capacity;
	}
}
