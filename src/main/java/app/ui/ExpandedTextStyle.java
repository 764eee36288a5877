package app.ui;

/**
 * The expanded (big text) form of a notification: bigText shows in full when the notification is
 * opened. kind and summarySet are kept as the caller gives them; no summary line is shown.
 */
public final class ExpandedTextStyle {
	public final int kind;
	public final boolean summarySet;
	public CharSequence bigText;

	public ExpandedTextStyle(int kind, boolean summarySet) {
		this.kind = kind;
		this.summarySet = summarySet;
	}
}
