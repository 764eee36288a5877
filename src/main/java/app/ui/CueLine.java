package app.ui;

import java.util.ArrayList;

/** One row of a caption block. */
public class CueLine {
	public final ArrayList<CaptionSegment> words = new ArrayList<>();
}
