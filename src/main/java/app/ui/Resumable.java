/*
 * A callback that exposes its ScopeContext and is resumed with a result object.
 */
package app.ui;

public interface Resumable {
	ScopeContext getContext();

	void resumeWith(Object result);
}
