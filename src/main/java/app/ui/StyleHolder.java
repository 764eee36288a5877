package app.ui;

import android.view.View;
import android.widget.TextView;

import com.draronia.shortsmaker.R;
import com.draronia.shortsmaker.captions.CaptionPreviewView;
import com.google.android.material.card.MaterialCardView;

/** A tile of the caption style list (item_style): live preview and name on a card. */
public final class StyleHolder extends ItemHolder {
	public final CaptionPreviewView preview;
	public final TextView name;
	public final MaterialCardView card;

	public StyleHolder(View itemView) {
		super(itemView);
		preview = itemView.findViewById(R.id.stylePreview);
		name = itemView.findViewById(R.id.tvStyleName);
		card = (MaterialCardView) itemView;
		// A still sample of the style, not an editor.
		preview.setSwatch(true);
	}
}
