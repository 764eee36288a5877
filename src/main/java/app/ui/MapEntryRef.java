package app.ui;

/** The entry in slot index of map. */
public final class MapEntryRef {
	public final ArrayBuffer map;
	public final int index;

	public MapEntryRef(ArrayBuffer map, int index) {
		this.map = map;
		this.index = index;
	}
}
