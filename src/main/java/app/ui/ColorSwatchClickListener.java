package app.ui;

import android.view.View;

import com.draronia.shortsmaker.CaptionStudioActivity;

/** A colour swatch of the caption studio: sets the text colour or the highlight colour. */
public final class ColorSwatchClickListener implements View.OnClickListener {
	public final CaptionStudioActivity activity;
	public final boolean isTextColor;
	public final int color;

	public ColorSwatchClickListener(CaptionStudioActivity activity, boolean isTextColor, int color) {
		this.activity = activity;
		this.isTextColor = isTextColor;
		this.color = color;
	}

	@Override
	public void onClick(View v) {
		if (isTextColor) {
			activity.styleConfig.textColor = color;
		} else {
			activity.styleConfig.highlightColor = color;
		}
		activity.applyStyle();
		activity.refreshControls();
	}
}
