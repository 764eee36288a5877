package app.ui;

/** Material attribute arrays read before styled attributes are handed out. */
public final class MaterialStyleables {
	/** {android:textAppearance, enforceMaterialTheme, enforceTextAppearance}. */
	public static final int[] themeEnforcement = com.google.android.material.R.styleable.ThemeEnforcement;

	private MaterialStyleables() {
	}
}
