/*
 * Delegates hasNext and next straight to the wrapped iterator and returns each element unchanged,
 * without dereferencing it.
 */
package app.ui;

import java.util.Iterator;

/** Walks a list of weak references (AppLocales.activeRefs). */
public final class WeakIterator implements Iterator<Object> {
	public final Iterator<?> inner;

	public WeakIterator(Iterator<?> inner) {
		this.inner = inner;
	}

	@Override
	public boolean hasNext() {
		return inner.hasNext();
	}

	@Override
	public Object next() {
		return inner.next();
	}
}
