package app.ui;

/** How a clip fills its frame: cropped to fill, fitted with bars, or fitted over a blurred copy. */
public enum FrameMode {
	FILL, FIT, BLUR
}
