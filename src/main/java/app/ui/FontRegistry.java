package app.ui;

/** The caption fonts shipped in assets/fonts/, in chip order. */
public final class FontRegistry {
	public static final FontInfo[] fonts = {
			new FontInfo("montserrat", "Montserrat", "montserrat.otf", "KL Montserrat", false, 0.52f),
			new FontInfo("anton", "Anton", "anton.ttf", "KL Anton", false, 0.59f),
			new FontInfo("poppins", "Poppins", "poppins.ttf", "KL Poppins", true, 0.52f),
			new FontInfo("poppins_bold", "Poppins Medium", "poppins_medium.ttf", "KL Poppins Medium", true, 0.55f),
			new FontInfo("noto_deva", "Noto Hindi", "noto_deva.ttf", "KL Noto Deva", true, 0.49f),
			new FontInfo("bebas", "Bebas", "bebas.otf", "KL Bebas", false, 0.35f),
			new FontInfo("baloo", "Baloo", "baloo.ttf", "KL Baloo", true, 0.57f),
	};

	private FontRegistry() {
	}

	/** The font with this key; an unknown or null key gives the first font. */
	public static FontInfo forKey(String key) {
		for (FontInfo font : fonts) {
			if (font.key.equals(key)) {
				return font;
			}
		}
		return fonts[0];
	}

	/** Whether the text holds any character of the Devanagari block. */
	public static boolean hasDevanagari(CharSequence text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\u0900' && c <= '\u097f') {
				return true;
			}
		}
		return false;
	}
}
