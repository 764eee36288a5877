package app.ui;

import android.view.View;

/**
 * The map-iterator side of ViewTagIterator; the view-tag methods do not apply to it.
 */
public abstract class MapIteratorBase extends ViewTagIterator {
	public MapIteratorBase(int ignored) {
		super(ignored);
	}

	@Override
	public Object readValue(View view) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeValue(View view, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean valuesDiffer(Object info1, Object info2) {
		throw new UnsupportedOperationException();
	}
}
