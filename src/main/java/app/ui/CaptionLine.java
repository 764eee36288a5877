package app.ui;

import java.util.ArrayList;

/** One caption block on screen: its rows, font size and display times. */
public class CaptionLine {
	public final ArrayList<CueLine> rows = new ArrayList<>();
	public float fontSize;
	public double start;
	public double end;

	/** All words of all rows, in order. */
	public ArrayList<CaptionSegment> words() {
		ArrayList<CaptionSegment> out = new ArrayList<>();
		for (CueLine row : rows) {
			out.addAll(row.words);
		}
		return out;
	}
}
