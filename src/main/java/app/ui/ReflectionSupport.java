package app.ui;

public final class ReflectionSupport {
	/** The reflection support in use; without kotlin-reflect it is this plain instance. */
	public static final ReflectionSupport factory = new ReflectionSupport();
}
