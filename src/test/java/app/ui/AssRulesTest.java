package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Rules of the ASS caption builder: line grouping, keyword emphasis and karaoke timing. */
public class AssRulesTest {
	static ArrayList<CaptionSegment> words(Object... textStartEnd) {
		ArrayList<CaptionSegment> out = new ArrayList<>();
		for (int i = 0; i < textStartEnd.length; i += 3) {
			out.add(new CaptionSegment((String) textStartEnd[i], (Double) textStartEnd[i + 1], (Double) textStartEnd[i + 2]));
		}
		return out;
	}

	static CaptionStyle style(int mode) {
		CaptionStyle s = new CaptionStyle();
		s.mode = mode;
		s.allCaps = false;
		s.wordsPerChunk = 3;
		s.maxLines = 2;
		return s;
	}

	static List<String> texts(CaptionLine line) {
		List<String> out = new ArrayList<>();
		for (CueLine row : line.rows) {
			StringBuilder sb = new StringBuilder();
			for (CaptionSegment w : row.words) {
				sb.append(sb.length() == 0 ? "" : " ").append(w.text);
			}
			out.add(sb.toString());
		}
		return out;
	}

	@Test
	public void groupsWordsIntoRowsAndBlocks() {
		CaptionStyle style = style(2);
		ArrayList cues = AssGenerator.cleanCues(words("one", 0.0, 0.3, "two", 0.3, 0.6, "three", 0.6, 0.9, "four", 0.9, 1.2,
				"five", 1.2, 1.5, "six", 1.5, 1.8, "seven.", 1.8, 2.1, "eight", 2.2, 2.5, "nine", 3.6, 3.9), style);
		ArrayList lines = AssGenerator.groupLines(cues, style, AssGenerator.computeLayout(cues, style, new CaptionLayout()));
		// Three words a row, two rows a block; a sentence end and a pause over 0.75 s open blocks.
		assertEquals(4, lines.size());
		assertEquals(Arrays.asList("one two three", "four five six"), texts((CaptionLine) lines.get(0)));
		assertEquals(Arrays.asList("seven"), texts((CaptionLine) lines.get(1)));
		assertEquals(Arrays.asList("eight"), texts((CaptionLine) lines.get(2)));
		assertEquals(Arrays.asList("nine"), texts((CaptionLine) lines.get(3)));
		// A block runs up to a next block within 0.4 s, else 0.35 s past its last word.
		assertEquals(1.8, ((CaptionLine) lines.get(0)).end, 1e-9);
		assertEquals(2.85, ((CaptionLine) lines.get(2)).end, 1e-9);
		assertEquals(4.25, ((CaptionLine) lines.get(3)).end, 1e-9);
	}

	@Test
	public void emphasizesKeywordsApartAndNeverGroupedWords() {
		ArrayList<CaptionSegment> w = words("I", 0.0, 0.2, "never", 0.2, 0.5, "saw", 0.5, 0.7, "money", 0.7, 1.0,
				"like", 1.0, 1.2, "this", 1.2, 1.4, "in", 1.4, 1.5, "2024", 1.5, 2.0);
		Set picked = AssGenerator.findEmphasized(w);
		// "money" is within four words of "never"; the year is far enough.
		assertEquals(2, picked.size());
		assertTrue(picked.contains(w.get(1)) && picked.contains(w.get(7)));
		w.get(1).group = 0;
		assertFalse(AssGenerator.findEmphasized(w).contains(w.get(1)));

		String ass = AssGenerator.buildAss(words("I", 0.0, 0.2, "never", 0.2, 0.5, "saw", 0.5, 0.7), style(2), new CaptionLayout(), 0);
		// The keyword shows in green (&H5AFF3D&, as the highlight is not green) outside its
		// highlighted moment; no other word does.
		int green = 0;
		for (String line : ass.split("\n")) {
			if (line.contains("\\c&H5AFF3D&")) {
				assertTrue(line, line.endsWith("}never"));
				green++;
			}
		}
		assertTrue(green > 0);
	}

	@Test
	public void karaokeFillsEachWordUntilTheNextAndPausesInGaps() {
		String ass = AssGenerator.buildAss(words("hello", 0.5, 0.9, "big", 1.4, 1.6, "world", 1.6, 2.0), style(4), new CaptionLayout(), 0);
		String dialogue = null;
		for (String line : ass.split("\n")) {
			if (line.startsWith("Dialogue: 1,")) {
				dialogue = line;
			}
		}
		// A fill ends 0.12 s after a word followed by a long pause; the silence becomes \k; the
		// last word fills 0.1 s past its end.
		assertTrue(dialogue, dialogue.startsWith("Dialogue: 1,0:00:00.50,0:00:02.35,Main,,0,0,0,,"));
		assertTrue(dialogue, dialogue.endsWith("}{\\kf52}hello{\\k38} {\\kf20}big {\\kf50}world"));
	}
}
