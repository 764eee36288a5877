package app.ui;

import android.view.View;

import com.draronia.shortsmaker.CaptionStudioActivity;

/** Kind 0: a tile of the caption studio's style list makes a copy of that preset the style being edited. */
public final class StyleClickListener implements View.OnClickListener {
	public final int kind;
	public final ContentAdapter adapter;
	public final CaptionStyle style;

	public StyleClickListener(int kind, ContentAdapter adapter, CaptionStyle style) {
		this.kind = kind;
		this.adapter = adapter;
		this.style = style;
	}

	@Override
	public void onClick(View v) {
		CaptionStudioActivity studio = (CaptionStudioActivity) adapter.host;
		studio.styleConfig = CaptionStyle.fromJson(style.toJson());
		studio.applyStyle();
		studio.refreshControls();
	}
}
