package app.ui;

public final class CollectionSizes {
	private CollectionSizes() {
	}

	/**
	 * Initial capacity of a hash map or set that holds expectedSize entries without growing at the
	 * default load factor 0.75: 1 gives 2, 4 gives 6, 12 gives 17.
	 */
	public static int mapCapacity(int expectedSize) {
		if (expectedSize < 3) return Math.max(expectedSize, 0) + 1;
		if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
		return Integer.MAX_VALUE;
	}
}
