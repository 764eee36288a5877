/*
 * Combines two catalog interfaces and exposes the shared companion singleton as a constant.
 */
package app.ui;

public interface TypeCatalog extends CatalogType, CatalogMarker {
    TypeCatalogCompanion catalog = TypeCatalogCompanion.INSTANCE;
}
