/*
 * Exposes a ScopeContext through getCoroutineContext.
 */
package app.ui;

public interface ScopeProvider {
	ScopeContext getCoroutineContext();
}
