package app.ui;

/**
 * Told when the caption preview changes the size scale: while a resize or pinch runs
 * (committed false) and once it ends or a double tap resets it (committed true).
 */
public interface PreviewTarget {
	void onSizeScaleChanged(float scale, boolean committed);
}
