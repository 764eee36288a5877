package app.ui;

/** Font, size and room for the caption blocks of one clip, in script pixels. */
public class LayoutResult {
	public FontInfo font;
	public float maxWidth;
	public float maxHeight;
	public float fontSize;
	public int maxLines;
}
