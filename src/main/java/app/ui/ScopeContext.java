/*
 * A context whose entries are looked up by key and which combines with another context through
 * plus.
 */
package app.ui;

public interface ScopeContext {
	Object get(Object key);

	ScopeContext plus(ScopeContext context);
}
