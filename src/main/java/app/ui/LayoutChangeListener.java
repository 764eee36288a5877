package app.ui;

/** Gets the caption layout the preview holds once a drag, resize or reset has ended (a copy). */
public interface LayoutChangeListener {
	void onLayoutChanged(CaptionLayout layout);
}
