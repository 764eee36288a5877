package app.ui;

import androidx.collection.SimpleArrayMap;

/**
 * SimpleArrayMap whose public size field follows the map after each put.
 */
public final class SmallArrayMap extends SimpleArrayMap {
	public int size;

	public SmallArrayMap() {
	}

	public SmallArrayMap(final int capacity) {
		super(capacity);
	}

	@Override
	public Object put(final Object key, final Object value) {
		final Object previous = super.put(key, value);
		this.size = size();
		return previous;
	}
}
