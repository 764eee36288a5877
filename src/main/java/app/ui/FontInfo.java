package app.ui;

/**
 * One caption font: its key in styles, the label on its chip, its file under assets/fonts/, the
 * family name the ASS script asks for, whether it has Devanagari glyphs, and its average glyph
 * advance as a fraction of the font size.
 */
public class FontInfo {
	public final String key;
	public final String label;
	public final String fileName;
	public final String family;
	public final boolean devanagari;
	public final float charWidth;

	public FontInfo(String key, String label, String fileName, String family, boolean devanagari, float charWidth) {
		this.key = key;
		this.label = label;
		this.fileName = fileName;
		this.family = family;
		this.devanagari = devanagari;
		this.charWidth = charWidth;
	}
}
