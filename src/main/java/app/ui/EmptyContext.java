package app.ui;

/** A context with no elements: lookups find nothing and adding a context gives that context. */
public final class EmptyContext implements ScopeContext {
	public static final EmptyContext INSTANCE = new EmptyContext();

	@Override
	public Object get(Object key) {
		return null;
	}

	@Override
	public ScopeContext plus(ScopeContext context) {
		return context;
	}
}
