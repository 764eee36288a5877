package app.ui;

import java.io.File;

/**
 * One short of a project: where it starts and ends in the source video, why the AI picked it, and
 * the rendered file (saved in project.json by VideoProject).
 */
public final class ShortItem {
	public int index;
	public double start;
	public double end;
	/** Overall score 0-100. */
	public int score = 90;
	public String reason = "";
	public String title = "";
	/** The opening line quoted on the card. */
	public String hook = "";
	/** Sub-scores 0-100: hook, stands alone, value, payoff; -1 when absent. */
	public int sHook = -1;
	public int sAlone = -1;
	public int sValue = -1;
	public int sPayoff = -1;
	/** A warning shown on the card, "" when none. */
	public String note = "";
	/** The rendered short. */
	public String outPath = "";
	/** The short before captions, with the key it was cut with, so captions can be redone or removed. */
	public String rawPath = "";
	public String rawKey = "";
	/** Caption label of the rendered file; "" when it has no captions. */
	public String captionLang = "";
	public boolean saved;
	/** Word timings aligned to this clip (JSON), the hash of the words they were made from, and their language. */
	public String alignedWords = "";
	public String alignedWordsHash = "";
	public String language = "";
	// Used while the AI picks and refines the clips; not saved.
	public String startText;
	public double minLength;
	public String endReason;
	public boolean topicComplete;

	public double duration() {
		return end - start;
	}

	/** The rendered file, or null when there is none yet. */
	public File file() {
		return outPath == null || outPath.isEmpty() ? null : new File(outPath);
	}
}
