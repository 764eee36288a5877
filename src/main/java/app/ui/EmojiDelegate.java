package app.ui;

import android.widget.TextView;

public final class EmojiDelegate {
	public final Object helper;

	public EmojiDelegate(final TextView textView) {
		this.helper = new SkippingEmojiHelper(textView);
	}

	/**
	 * Keeps the owner as the helper; the int argument is not used.
	 */
	public EmojiDelegate(final Object owner, final int kind) {
		this.helper = owner;
	}
}
