package app.ui;

import com.draronia.shortsmaker.CaptionStudioActivity;

/**
 * Binds a PremiumSlider of the caption studio to a style setting: type 0 the size scale, any other
 * type the words per line. PremiumSlider.dispatchValue does the work.
 */
public final class SliderChangeListener {
	public final CaptionStudioActivity activity;
	public final int type;

	public SliderChangeListener(CaptionStudioActivity activity, int type) {
		this.activity = activity;
		this.type = type;
	}
}
