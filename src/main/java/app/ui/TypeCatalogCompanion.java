/*
 * Exposes one shared instance, created once when the class first loads.
 */
package app.ui;

public final class TypeCatalogCompanion {
	public static final TypeCatalogCompanion INSTANCE = new TypeCatalogCompanion();
}
