package app.ui;

/** Measures the width of text set in a caption font at a size, in the size's units. */
public interface TextWidthMeasure {
	float measureText(FontInfo font, String text, float size);
}
