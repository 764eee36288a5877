/*
 * Chooses clip windows and preview text over a timed transcript, where each transcript line may be
 * overlaid by finer caption segments. alignCues merges the two lists into one time-ordered list of
 * Segment cues, flagged with line and sentence starts and ends, punctuation and punctuation
 * density. Every public entry point rebuilds that list from its arguments, so no cue state is kept
 * between calls. computeCueWindow snaps a requested range onto a start boundary and a strong
 * break, scores candidate ends with breakScore, and falls back to findBreakTime or defaultWindow,
 * aiming for windows between 3 and 90 seconds. The static word lists feed breakScore, isQuestion
 * and startsWithConnector, which judge whether a cut lands mid-phrase, after a question or before
 * a connector.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

// Finds natural cue boundaries in timed Hindi-English code-mixed captions,
// including cues that do not end a sentence.
public abstract class CaptionSplitter {

	/**
	 * A cue whose normalised text (see normalizeWord) is one of these words loses 5 points in
	 * breakScore, which keeps cuts from landing right after a function word.
	 */
	public static final HashSet stopWords = new HashSet(Arrays.asList(new String[]{
			"और","कि","का","के","को","में","से","ने","पर","तो","लेकिन","मगर","क्योंकि","जो","जब","अगर","उसका","इसका","उसकी","उसके","इसके","अपने","अपना","हमारा","मेरा","एक","ये","यह","वो","वह","इस","उस","इन","उन","या","सबसे","जैसे","कोई","तकि","बट","एंड","द",
			"aur","ki","ka","ke","ko","mein","se","ne","par","toh","lekin","magar","kyunki","kyuki","kyonki","jo","jab","agar","ek","ye","yeh","vo","wo","woh","un","ya","sabse","jaise","koi","taki",
			"and","but","or","because","the","a","an","of","to","in","on","at","for","with","that","which","who","whose","if","when","while","my","your","his","her","their","our","i","we","they","he","she","than","as","from","into","very","like","its","it's","i'm","we're"
	}));
	/**
	 * breakScore subtracts 3.5 when the cue after a candidate break normalises to one of these, so
	 * a cut just before a joining word is avoided.
	 */
	public static final HashSet conjunctions = new HashSet(Arrays.asList(new String[]{
			"so","and","because","but","which","then","तो","और","क्योंकि","लेकिन","मगर","इसलिए","फिर","तब","aur","toh","lekin","kyunki","phir","isliye","magar"
	}));
	/**
	 * A candidate break cue whose normalised text is one of these gains 1 point in breakScore.
	 */
	public static final HashSet auxiliaryVerbs = new HashSet(Arrays.asList(new String[]{
			"है","हैं","था","थी","थे","हूं","हूँ","हो","गया","गई","गए","दिया","लिया","रहा","रही","रहे","चाहिए","होगा","होगी","नहीं","थे।","यार","भाई",
			"hai","hain","tha","thi","hu","hoon","hun","ho","gaya","gayi","gaye","diya","liya","raha","rahi","rahe","chahiye","hoga","hogi","nahi","nahin","yaar","bhai"
	}));
	/**
	 * startsWithConnector matches these against the first five normalised words, either as the
	 * whole phrase or as a prefix followed by a space, so a marker only counts on word boundaries.
	 */
	public static final String[] discourseMarkerPhrases = new String[]{
			"jaise maine kaha","jaisa maine kaha","jaise ki maine kaha","jaisa ki maine bola","jaise maine bola",
			"haan to","haan toh","han to","han toh","to phir","toh phir","like i said","as i said","that's why",
			"thats why","and then","so yeah","जैसे मैंने कहा","जैसा मैंने कहा","हाँ तो","हां तो","तो फिर"
	};
	/**
	 * Checked only against the first word of the text; a match makes startsWithConnector return
	 * true, unless the word is 'to' followed by one of actionVerbs.
	 */
	public static final String[] leadingFillers = new String[]{
			"aur","or","toh","to","tho","matlab","wahi","vahi","wohi","isliye","isiliye","lekin","par","kyunki","kyonki","phir","fir",
			"and","so","but","because","cause","also","then","anyway","plus","um","umm","uh","uhh","hmm","ah","er",
			"और","तो","मतलब","वही","इसलिए","इसीलिए","लेकिन","पर","क्योंकि","फिर"
	};
	/**
	 * When the text opens with 'to' and the second word is in this set, startsWithConnector
	 * returns false before the filler check, so 'to build it' is not treated as a connector.
	 */
	public static final HashSet actionVerbs = new HashSet(Arrays.asList(new String[]{
			"be","the","a","an","me","you","my","your","all","get","make","do","become","understand","succeed","win",
			"this","start","build","put"
	}));
	public static final HashSet interjections = new HashSet(Arrays.asList(new String[]{
			"and","so","um","umm","uh","uhh","hmm","ah","er","aur","toh","to","tho","और","तो"
	}));
	/**
	 * isQuestion looks for these among the first three words and, for texts of at most 18 words,
	 * among the last two.
	 */
	public static final HashSet hindiQuestionWords = new HashSet(Arrays.asList(new String[]{
			"kya","kyaa","kyun","kyon","kyu","kyo","kaise","kaisa","kaisi","kaun","kon","kaunsa","kaunsi","konsa","konsi",
			"kab","kitna","kitni","kitne","kahan","kahaan","kaha","kidhar","kisne","kiska","kiski","kiske","kisko","kise",
			"क्या","क्यों","क्यूँ","क्यूं","कैसे","कैसा","कैसी","कौन","कौनसा","कौनसी","कब","कितना","कितनी","कितने",
			"कहाँ","कहां","किधर","किसने","किसका","किसकी","किसके","किसको","किसे"
	}));
	public static final HashSet englishQuestionWords = new HashSet(Arrays.asList(new String[]{
			"what","what's","whats","why","how","how's","who","who's","whom","whose","when","where","which"
	}));
	/**
	 * An opening word from this set marks a question only when the text has more than two words
	 * and the second word is in subjectPronouns.
	 */
	public static final HashSet englishAuxiliaryVerbs = new HashSet(Arrays.asList(new String[]{
			"do","does","did","is","are","was","were","have","has","had","can","could","would","will","should",
			"shall","may","might","don't","doesn't","didn't","isn't","aren't","wasn't","haven't","can't","won't",
			"wouldn't","shouldn't"
	}));
	public static final HashSet subjectPronouns = new HashSet(Arrays.asList(new String[]{
			"you","we","i","he","she","they","it","there","that","this","people","anyone","someone","your","the","a"
	}));

	/**
	 * Returns {start, end} seconds for a clip around the requested range. The range is first
	 * repaired from the transcript lines at startLine and endLine. The start is then snapped to a
	 * sentence or line start near from, and the end to a strong break near to, falling back to a
	 * length cap and then to adjustBreakIndex. startLine and endLine outside the list are ignored.
	 */
	public static double[] computeCueWindow(ArrayList lines, ArrayList captions, int startLine, int endLine, double from, double to, double videoLimit) {
		// A non-positive videoLimit means the video length is unknown, so no upper clamp applies.
		if (videoLimit <= 0.0) videoLimit = Double.MAX_VALUE;
		int n = lines == null ? 0 : lines.size();
		int lineIndex = startLine;
		if (lineIndex >= 0 && lineIndex < n) {
			// A negative from, or one more than 20 seconds from the start line's start, is
			// replaced by that line's start; e.g. from 5 with the line at 40 becomes 40.
			if (from < 0.0 || Math.abs(((TranscriptLine) lines.get(lineIndex)).start - from) > 20.0) from = ((TranscriptLine) lines.get(lineIndex)).start;
		}
		int lineEnd = endLine;
		if (lineEnd >= 0 && lineEnd < n) {
			if (to <= from || Math.abs(((TranscriptLine) lines.get(lineEnd)).end - to) > 20.0) to = ((TranscriptLine) lines.get(lineEnd)).end;
		}
		// Guarantees a non-empty range before any cue search; e.g. from 40, to 40 becomes 40 to
		// 70.
		if (to <= from) to = from + 30.0;
		if (n == 0) return defaultWindow(from, to, videoLimit);
		ArrayList cues = alignCues(lines, captions);
		int size = cues.size();
		if (size == 0) return defaultWindow(from, to, videoLimit);
		// first defaults to the last cue when every cue ends before from, so later indexing stays
		// in range.
		int first = size - 1;
		for (int index = 0; index < size; ++index) {
			// The 0.15 second slack keeps a cue that ends just before from as the first candidate.
			if (((Segment) cues.get(index)).end > from - 0.15) {
				first = index;
				break;
			}
		}
		// A sentence start is tried first; a line start is accepted only when no sentence start
		// lies close enough.
		int found = findStartIndex(cues, first, from, true);
		if (found < 0) found = findStartIndex(cues, first, from, false);
		if (found >= 0) first = found;
		double drawnStart = ((Segment) cues.get(first)).start;
		int reach = first;
		for (int index = first; index < size; ++index) {
			// reach becomes the last cue starting before to less 0.1 seconds; it stays at first
			// when even that cue starts later.
			if (((Segment) cues.get(index)).start >= to - 0.1) break;
			reach = index;
		}
		// Same two-pass order as for the start: sentence ends first, then line ends.
		int split = findNearestBreak(cues, first, reach, to, drawnStart, true);
		if (split < 0) split = findNearestBreak(cues, first, reach, to, drawnStart, false);
		if (split < 0) {
			// With no usable break, the clip runs to the last cue ending within cap seconds of
			// drawnStart. cap is the requested length plus 6, held between 60 and 90; e.g. 40
			// seconds gives 60, 70 gives 76 and 100 gives 90.
			double cap = Math.min(90.0, Math.max(60.0, (to - drawnStart) + 6.0));
			int index = first;
			split = index;
			while (index < size && ((Segment) cues.get(index)).end - drawnStart <= cap) {
				split = index;
				++index;
			}
		}
		// adjustBreakIndex moves an end that scores poorly to a nearby better one.
		int end = adjustBreakIndex(cues, first, split, drawnStart);
		double prevEnd = 0.0;
		if (first > 0) {
			prevEnd = ((Segment) cues.get(first - 1)).end;
		}
		// Start slightly before the first cue, but not before the previous cue ends.
		double startPt = Math.max(Math.max(0.0, drawnStart - 0.12), Math.min(drawnStart, prevEnd + 0.02));
		// An end more than 90 seconds after drawnStart goes to findBreakTime with a preferred end
		// of drawnStart + 95. That lies past its 90 second limit, so findBreakTime walks back from
		// the last cue. Otherwise the chosen cue's end plus a short tail is used.
		double endPt = ((Segment) cues.get(end)).end - drawnStart > 90.0 ? findBreakTime(lines, captions, drawnStart, drawnStart + 90.0 + 5.0, videoLimit, 20.0, false) : computeEndTime(cues, end, videoLimit);
		if (endPt > videoLimit) endPt = videoLimit;
		// The 0.5 second slack lets a window end slightly over 90 seconds before it is cut back to
		// exactly 90.
		if (endPt - startPt > 90.5) endPt = startPt + 90.0;
		// A window under 3 seconds is dropped in favour of the clamped raw range.
		if (endPt - startPt < 3.0) return defaultWindow(from, to, videoLimit);
		return new double[]{startPt, endPt};
	}

	/**
	 * Treats text as a question if it contains a question mark anywhere, or by word position: an
	 * English question word first, an English auxiliary followed by a subject pronoun, or a Hindi
	 * question word near the start or at the very end.
	 */
	public static boolean isQuestion(String text) {
		if (text == null) return false;
		String clean = text.trim();
		if (clean.isEmpty()) return false;
		// '\uFF1F' is the full-width question mark.
		if (clean.indexOf('?') >= 0 || clean.indexOf('\uFF1F') >= 0) return true;
		// Words are lower-cased and stripped of edge punctuation, so 'Kya,' matches 'kya'.
		String head = firstWords(40, clean);
		String[] words = head.split(" ");
		if (words.length == 0 || words[0].isEmpty()) return false;
		if (englishQuestionWords.contains(words[0])) return true;
		if (englishAuxiliaryVerbs.contains(words[0]) && words.length > 2 && subjectPronouns.contains(words[1])) return true;
		if (words.length > 18) return false;
		for (int t = 0; t < Math.min(3, words.length); ++t) {
			if (hindiQuestionWords.contains(words[t])) {
				if (t == 0) return true;
				// A question word right after 'ki' or 'कि' (e.g. 'socho ki kaise') does not count.
				// The first matching word within the first three decides the result either way.
				return !words[t - 1].equals("ki") && !words[t - 1].equals("कि");
			}
		}
		// Checks the last two words but never the first three, which were already checked; e.g.
		// 'ye kaam hoga kab' has four words, so only 'kab' at index 3 is tested, and it returns
		// true.
		int from = Math.max(3, words.length - 2);
		for (int u = from; u < words.length; ++u) {
			if (hindiQuestionWords.contains(words[u])) return true;
		}
		return false;
	}

	// Cues that end before the start are skipped; a cue that straddles it is included.
	public static String previewText(ArrayList lines, ArrayList captions, double from, double to) {
		// Without captions, returns only the first transcript line overlapping the range, cut to
		// 15 words plus an ellipsis. With captions, joins cue texts, stopping at 15 non-empty cues
		// or at a sentence end once 3 are gathered. Returns an empty string when nothing overlaps.
		if (lines == null || lines.isEmpty()) return "";
		ArrayList cues = alignCues(lines, captions);
		boolean hasCaptions = captions != null && !captions.isEmpty();
		int index = 0;
		while (index < cues.size() && ((Segment) cues.get(index)).end <= from + 0.05) {
			++index;
		}
		StringBuilder builder = new StringBuilder();
		int words = 0;
		while (index < cues.size() && ((Segment) cues.get(index)).start < to) {
			String item = ((Segment) cues.get(index)).text == null ? "" : ((Segment) cues.get(index)).text.trim();
			if (!hasCaptions) {
				String[] parts = item.split("\\s+");
				if (parts.length <= 15) return item;
				StringBuilder shown = new StringBuilder();
				for (int partIndex = 0; partIndex < 15; ++partIndex) {
					if (partIndex > 0) shown.append(' ');
					shown.append(parts[partIndex]);
				}
				return shown + "\u2026";
			}
			if (!item.isEmpty()) {
				if (words++ > 0) builder.append(' ');
				builder.append(item);
				// words counts cues, not the words inside a cue; e.g. a sentence end at the second
				// cue does not stop the join, but one at the third does.
				if (words >= 15 || (((Segment) cues.get(index)).sentenceEnd && words >= 3)) break;
			}
			++index;
		}
		return builder.toString().trim();
	}

	/**
	 * Clamps the raw range to [0, videoLimit], caps it at 90 seconds, and widens anything under 3
	 * seconds to 30 seconds, moving the start back when the video end leaves no room.
	 */
	public static double[] defaultWindow(double from, double to, double videoLimit) {
		double start = Math.max(0.0, from);
		double end = Math.min(to, videoLimit);
		if (end - start > 90.0) end = start + 90.0;
		if (end - start < 3.0) {
			end = Math.min(videoLimit, start + 30.0);
			// e.g. from 118, to 119, videoLimit 120: end becomes 120, still only 2 seconds, so
			// start moves to 90. With a videoLimit under 3 the window stays shorter than 3
			// seconds.
			if (end - start < 3.0) start = Math.max(0.0, end - Math.min(30.0, videoLimit));
		}
		return new double[]{start, end};
	}

	/**
	 * A cue opens a segment only if it starts a sentence or line, or the cue before ends a
	 * sentence by flag or punctuation, and the text of the next count cues does not open with a
	 * connector.
	 */
	public static boolean isSegmentBoundary(ArrayList cues, int index, int count) {
		Segment cue = (Segment) cues.get(index);
		boolean lastEnded = index > 0
				&& (((Segment) cues.get(index - 1)).sentenceEnd || endsSentence(((Segment) cues.get(index - 1)).text));
		if (!cue.sentenceStart && !cue.lineStart && !lastEnded) return false;
		return !startsWithConnector(joinText(cues, index, count));
	}

	/**
	 * Builds the cue list. With captions, each caption becomes a cue and is assigned to the
	 * transcript line containing its midpoint, and the line's punctuation marks sentence ends on
	 * the matching captions. Without captions, each transcript line is one cue. Both lists are
	 * walked forward once, so they are read in time order.
	 */
	public static ArrayList alignCues(List lines, List captions) {
		ArrayList cues = new ArrayList();
		if (captions != null && !captions.isEmpty()) {
			int captionIndex = 0;
			int captionCount = captions.size();
			// captionTexts holds the raw text of cues.get(i) at index i, since both are appended
			// together; the punctuation lookup below relies on that.
			ArrayList captionTexts = new ArrayList();
			for (Object rawLine : lines) {
				TranscriptLine line = (TranscriptLine) rawLine;

				while (captionIndex < captionCount) {
					CaptionSegment before = (CaptionSegment) captions.get(captionIndex);
					// Captions whose midpoint falls before this line starts belong to no line and
					// get no line flags.
					if ((before.start + before.end) / 2.0 < line.start - 0.05) {
						Segment beforeCue = new Segment(((CaptionSegment) captions.get(captionIndex)).start, ((CaptionSegment) captions.get(captionIndex)).end);
						beforeCue.text = ((CaptionSegment) captions.get(captionIndex)).text;
						cues.add(beforeCue);
						captionTexts.add(((CaptionSegment) captions.get(captionIndex)).text);
						++captionIndex;
					} else {
						break;
					}
				}

				int lineCount = cues.size();

				while (captionIndex < captionCount) {
					CaptionSegment insideCaption = (CaptionSegment) captions.get(captionIndex);
					// Captions whose midpoint falls before the line ends, with 0.05 seconds of
					// slack, are the line's own captions.
					if ((insideCaption.start + insideCaption.end) / 2.0 < line.end + 0.05) {
						Segment insideCue = new Segment(((CaptionSegment) captions.get(captionIndex)).start, ((CaptionSegment) captions.get(captionIndex)).end);
						insideCue.text = ((CaptionSegment) captions.get(captionIndex)).text;
						cues.add(insideCue);
						captionTexts.add(((CaptionSegment) captions.get(captionIndex)).text);
						++captionIndex;
					} else {
						break;
					}
				}

				int inserted = cues.size() - lineCount;
				// A line that received no captions sets no flags.
				if (inserted == 0) continue;
				// Mark the first and last captions that fall inside this transcript line.
				((Segment) cues.get(lineCount)).lineStart = true;
				((Segment) AspectUtils.fromEnd(cues, 1)).lineEnd = true;

				String[] words = line.text.trim().split("\\s+");
				for (int cursor = 0; cursor < words.length; ++cursor) {
					if (!endsSentence(words[cursor])) continue;
					// Maps the punctuated word's position proportionally onto the line's captions.
					// Equal counts map one to one; otherwise the index is round((cursor + 1) *
					// inserted / words) - 1, clamped. e.g. 10 words over 5 captions put word 9 at
					// caption 4 and word 3 at caption 1.
					int offset = Math.max(0, Math.min(inserted - 1, words.length == inserted ? cursor
							: (int) Math.round(((double) (cursor + 1) * inserted) / words.length) - 1));
					String word = normalizeWord(words[cursor]);
					if (!word.isEmpty() && !word.equals(normalizeWord((String) captionTexts.get(lineCount + offset)))) {
						// The proportional position is approximate; look up to three
						// captions either side for the word that carries the punctuation.
						int best = offset;
						// At each distance the earlier caption is tried before the later one; if
						// none matches, the proportional guess stays.
						for (int distance = 1; distance <= 3; ++distance) {
							int earlier = offset - distance;
							if (earlier >= 0 && word.equals(normalizeWord((String) captionTexts.get(lineCount + earlier)))) {
								best = earlier;
								break;
							}
							int later = offset + distance;
							if (later < inserted && word.equals(normalizeWord((String) captionTexts.get(lineCount + later)))) {
								best = later;
								break;
							}
						}
						offset = best;
					}
					((Segment) cues.get(lineCount + offset)).sentenceEnd = true;
					((Segment) cues.get(lineCount + offset)).punctuated = true;
				}
			}

			// Captions after the last line are appended without line flags.
			while (captionIndex < captionCount) {
				Segment after = new Segment(((CaptionSegment) captions.get(captionIndex)).start, ((CaptionSegment) captions.get(captionIndex)).end);
				after.text = ((CaptionSegment) captions.get(captionIndex)).text;
				cues.add(after);
				captionTexts.add(((CaptionSegment) captions.get(captionIndex)).text);
				++captionIndex;
			}
		} else {
			for (Object rawLine : lines) {
				TranscriptLine line = (TranscriptLine) rawLine;
				Segment cue = new Segment(line.start, line.end);
				cue.text = line.text;
				// Each line cue starts and ends a line by itself.
				cue.sentenceEnd = cue.punctuated = endsSentence(cue.text);
				cue.lineEnd = true;
				cue.lineStart = true;
				cues.add(cue);
			}
		}
		int cueIndex = 0;
		int cueCount = cues.size();

		while (cueIndex < cueCount) {
			Segment cue = (Segment) cues.get(cueIndex++);
			// Caption text with its own final punctuation also marks a sentence end, including
			// captions outside any line.
			if (endsSentence(cue.text)) cue.punctuated = cue.sentenceEnd = true;
		}
		int punctuated = 0;
		int totalCues = cues.size();

		for (int checkIndex = 0; checkIndex < totalCues; ++checkIndex) {
			if (((Segment) cues.get(checkIndex)).punctuated) ++punctuated;
		}

		// Density needs at least 60 cues with at least one in 30 punctuated; e.g. 90 cues need 3.
		// The flag is copied onto every cue so breakScore can penalise unpunctuated cues.
		boolean punctuationDense = cues.size() >= 60 && punctuated * 30 >= cues.size();
		int markIndex = 0;
		int markCount = cues.size();
		while (markIndex < markCount) {
			((Segment) cues.get(markIndex++)).punctuationDense = punctuationDense;
		}

		for (int boundary = 0; boundary < cues.size(); ++boundary) {
			Segment current = (Segment) cues.get(boundary);
			if (boundary == 0) {
				current.sentenceStart = true;
				continue;
			}
			Segment before = (Segment) cues.get(boundary - 1);
			// A pause of 0.7 seconds or more ends the sentence before it and starts one after it.
			// Sentence ends and line ends on a cue then carry over as starts on the next cue.
			if (current.start - before.end >= 0.7) before.sentenceEnd = current.sentenceStart = true;
			if (before.sentenceEnd) current.sentenceStart = true;
			if (before.lineEnd) current.lineStart = true;
		}
		if (!cues.isEmpty()) ((Segment) AspectUtils.fromEnd(cues, 1)).sentenceEnd = true;
		return cues;
	}

	/**
	 * Returns a start-boundary cue near preferred, or -1. A boundary at from within 2.5 seconds
	 * wins at once. Otherwise the search forward takes the first boundary starting no earlier than
	 * preferred - 0.3 and at most 6 seconds after. The search backward takes the nearest boundary
	 * starting no later than preferred + 0.3 and at most 12 seconds before.
	 */
	public static int findStartIndex(ArrayList cues, int from, double preferred, boolean sentenceOnly) {
		int found = from;
		if (isStartBoundary((Segment) cues.get(found), sentenceOnly)
				&& Math.abs(((Segment) cues.get(found)).start - preferred) < 2.5) return found;

		int forward = -1;
		while (found < cues.size() && ((Segment) cues.get(found)).start - preferred <= 6.0) {
			if (((Segment) cues.get(found)).start >= preferred - 0.3 && isStartBoundary((Segment) cues.get(found), sentenceOnly)) {
				forward = found;
				break;
			}
			++found;
		}

		int scan = Math.min(from, cues.size() - 1);
		found = -1;
		while (scan >= 0 && preferred - ((Segment) cues.get(scan)).start <= 12.0) {
			if (((Segment) cues.get(scan)).start <= preferred + 0.3 && isStartBoundary((Segment) cues.get(scan), sentenceOnly)) {
				found = scan;
				break;
			}
			--scan;
		}

		// The backward hit is chosen whenever the forward one is missing or more than 2.5 seconds
		// late; e.g. preferred 100 with forward 104 and backward 93 gives 93, while forward 101.5
		// gives the forward cue.
		return (forward < 0 || ((Segment) cues.get(forward)).start - preferred > 2.5) && found >= 0 ? found : forward;
	}

	/**
	 * Returns the index of a strong break near preferred that keeps the clip, measured from start,
	 * between 20 and 90 seconds when it can, or -1. until is where both searches begin, and from
	 * bounds the backward search.
	 */
	public static int findNearestBreak(ArrayList cues, int from, int until, double preferred, double start, boolean sentenceOnly) {
		int cueCount = cues.size();
		int forward = until;
		// The forward search stops at the first strong break; it gives up past 90 seconds of clip
		// or 15 seconds beyond preferred.
		while (true) {
			if (forward >= cueCount
					|| ((Segment) cues.get(forward)).end - start > 90.0
					|| ((Segment) cues.get(forward)).end - preferred > 15.0) {
				forward = -1;
				break;
			}
			if (isStrongBreak((Segment) cues.get(forward), sentenceOnly)) break;
			++forward;
		}

		// The backward search skips breaks that would exceed 90 seconds and stops at from.
		int backward = Math.min(until, cueCount - 1);
		while (true) {
			if (backward < from) {
				backward = -1;
				break;
			}
			if (((Segment) cues.get(backward)).end - start <= 90.0
					&& isStrongBreak((Segment) cues.get(backward), sentenceOnly)) break;
			--backward;
		}
		boolean forwardUsable = forward >= 0 && ((Segment) cues.get(forward)).end - start >= 20.0;
		boolean backwardUsable = backward >= 0 && ((Segment) cues.get(backward)).end - start >= 20.0;
		// A usable forward break at most 6 seconds late wins. Otherwise the closer of two usable
		// breaks wins, ties going backward; e.g. start 0 and preferred 45, with forward 55 and
		// backward 38, gives 38.
		if (forwardUsable && ((Segment) cues.get(forward)).end - preferred <= 6.0) return forward;
		if (backwardUsable) {
			return !forwardUsable || preferred - ((Segment) cues.get(backward)).end <= ((Segment) cues.get(forward)).end - preferred
					? backward : forward;
		}
		// Only a forward break shorter than 20 seconds remains. Later strong breaks within 60
		// seconds of start are taken until the clip reaches 20 seconds, and the last one found is
		// returned even if still short.
		if (forward >= 0) {
			// Move on to later breaks while the clip would still be shorter than 20 seconds.
			while (((Segment) cues.get(forward)).end - start < 20.0) {
				int later = forward + 1;
				while (true) {
					if (later >= cueCount || ((Segment) cues.get(later)).end - start > 60.0) {
						later = -1;
						break;
					}
					if (isStrongBreak((Segment) cues.get(later), sentenceOnly)) break;
					++later;
				}
				if (later < 0) return forward;
				forward = later;
			}
			return forward;
		}
		// backwardUsable is always false here, so a sentence-only pass returns -1, and a
		// line-aware pass returns a backward break shorter than 20 seconds, or -1.
		return sentenceOnly && !backwardUsable ? -1 : backward;
	}

	/**
	 * Sentence-only passes accept just sentence ends; otherwise a line end also counts.
	 */
	public static boolean isStrongBreak(Segment cue, boolean sentenceOnly) {
		if (sentenceOnly) return cue.sentenceEnd;
		return cue.sentenceEnd || cue.lineEnd;
	}

	/**
	 * True at index 0 and whenever the cue or its predecessor marks a boundary; unlike
	 * isSegmentBoundary it ignores connectors.
	 */
	public static boolean canStartSegment(ArrayList cues, int index) {
		Segment current = (Segment) cues.get(index);
		if (current.sentenceStart || current.lineStart) return true;
		return index <= 0 || ((Segment) cues.get(index - 1)).sentenceEnd || endsSentence(((Segment) cues.get(index - 1)).text);
	}

	/**
	 * Ends 0.45 seconds after the cue, but no later than 0.06 seconds before the next cue starts
	 * or videoLimit, and never before the cue's own end. e.g. end 30 with the next cue at 30.2
	 * gives 30.14; with it at 30.03, it gives 30.
	 */
	public static double computeEndTime(ArrayList cues, int index, double videoLimit) {
		Segment current = (Segment) cues.get(index);
		double ideal = current.end + 0.45;
		double maximum = videoLimit;
		if (index + 1 < cues.size()) {
			maximum = Math.min(maximum, ((Segment) cues.get(index + 1)).start - 0.06);
		}
		maximum = Math.max(current.end, maximum);
		return Math.min(ideal, maximum);
	}

	/**
	 * Returns an end time for a clip from clipStart near preferred, within 90 seconds and
	 * videoLimit. desiredLength sets the minimum length, less 5 seconds (but not below 20) when
	 * shorten is set. minimum is never under 15, and comfortable is at most 45. Candidate ends are
	 * cues scoring at least 3 in breakScore, searched in passes that relax length, then score.
	 */
	public static double findBreakTime(List lines, List captions, double clipStart, double preferred,
			double videoLimit, double desiredLength, boolean shorten) {
		ArrayList cues = alignCues(lines, captions);
		int size = cues.size();
		if (size == 0) return Math.min(preferred, clipStart + 90.0);
		double absoluteLimit = videoLimit > 0.0 ? videoLimit : Double.MAX_VALUE;
		double limit = Math.min(clipStart + 90.0, absoluteLimit);
		double available = limit - clipStart;
		double target = shorten ? Math.max(20.0, desiredLength - 5.0) : desiredLength;
		double closingRoom = 2.0;
		// e.g. clipStart 0, no limit, desiredLength 20, shorten false: available is 90, minimum
		// 20, comfortable 45.
		double minimum = Math.max(15.0, Math.min(target, available - closingRoom));
		double comfortable = Math.min(45.0, Math.max(minimum, available - closingRoom));
		int first = 0;
		while (first < size - 1 && ((Segment) cues.get(first)).end <= clipStart + 0.05) ++first;
		double upper = limit - 0.3;
		int result = -1;
		// A preferred end past the limit walks back for the latest break of score 5, then 4, then
		// 3, first keeping at least comfortable seconds, then minimum.
		if (preferred > upper) {
			// Walk back from the last cue to the latest strong break that keeps the clip long enough.
			search:
			for (double attemptMin : new double[]{comfortable, minimum}) {
				for (double attemptScore : new double[]{5.0, 4.0, 3.0}) {
					for (int scan = size - 1; scan > first; --scan) {
						double end = ((Segment) cues.get(scan)).end;
						if (end > upper) continue;
						if (end - clipStart < attemptMin) break;
						if (breakScore(cues, scan) >= attemptScore) {
							result = scan;
							break search;
						}
					}
				}
			}
		} else {
			boolean tooShort = preferred - clipStart < minimum;
			if (tooShort) preferred = clipStart + minimum;
			// A preferred end that gives too short a clip is moved out to the minimum and searched
			// up to 15 seconds beyond. Otherwise the search runs up to 8 seconds beyond and 6
			// seconds before.
			double nearLimit = tooShort ? preferred + 15.0 : 8.0 + preferred;
			double bestRank = -1.0E9;
			for (int scan = first; scan < size; ++scan) {
				double end = ((Segment) cues.get(scan)).end;
				if (end > upper) break;
				if (end < preferred - 6.0 || end - clipStart < minimum) continue;
				if (end > nearLimit) break;
				double score = breakScore(cues, scan);
				if (score < 3.0) continue;
				double distance = Math.abs(end - preferred);
				double earlyMiss = end < preferred ? (preferred - end) * 0.25 : 0.0;
				double comfort = end - clipStart >= comfortable ? 0.5 : 0.0;
				// Rank trades score against 0.35 per second of distance, an extra 0.25 per second
				// of ending early, and 0.5 for a comfortable length. e.g. with preferred 40, a
				// score-6 cue ending at 38 ranks 6 - 0.7 - 0.5 = 4.8, and one ending at 43 ranks 6
				// - 1.05 = 4.95, so the later one wins.
				double rank = score - (distance * 0.35) - earlyMiss + comfort;
				if (rank > bestRank) {
					bestRank = rank;
					result = scan;
				}
			}
			if (result < 0) {
				// Falls back to the nearest score-3 break anywhere before the limit, with early
				// ends weighted 1.3 times. The minimum length is tried first, then 15 seconds.
				for (double attemptMin : new double[]{minimum, 15.0}) {
					double nearestDistance = 1.0E9;
					for (int scan = first; scan < size; ++scan) {
						double end = ((Segment) cues.get(scan)).end;
						if (end > upper) break;
						if (end - clipStart < attemptMin || breakScore(cues, scan) < 3.0) continue;
						double distance = Math.abs(end - preferred) * (end < preferred ? 1.3 : 1.0);
						if (distance < nearestDistance) {
							nearestDistance = distance;
							result = scan;
						}
					}
					if (result >= 0) break;
				}
			}
			if (result < 0) {
				int reach = first;
				// Last resort in this branch: the last cue ending by preferred, moved by
				// adjustBreakIndex and kept only if it meets the minimum.
				for (int scan = first; scan < size && ((Segment) cues.get(scan)).end <= preferred + 0.05; ++scan) {
					reach = scan;
				}
				result = adjustBreakIndex(cues, first, reach, clipStart);
				if (result >= 0 && ((Segment) cues.get(result)).end - clipStart < minimum) result = -1;
			}
		}

		// When no break reaches the minimum, accept the last good break after 25 seconds.
		if (result < 0 && minimum > 25.0) {
			int lastShort = -1;
			for (int scan = first; scan < size; ++scan) {
				double end = ((Segment) cues.get(scan)).end;
				if (end > clipStart + minimum || end > upper) break;
				// lastShort is the latest score-3 break between 25 seconds and minimum; it is used
				// only when no score-3 break reaches minimum.
				if (end - clipStart >= 25.0 && breakScore(cues, scan) >= 3.0) lastShort = scan;
			}
			boolean reachesMinimum = false;
			for (int scan = first; scan < size && !reachesMinimum; ++scan) {
				double end = ((Segment) cues.get(scan)).end;
				if (end > upper) break;
				if (end - clipStart >= minimum && breakScore(cues, scan) >= 3.0) reachesMinimum = true;
			}
			if (lastShort >= 0 && !reachesMinimum) result = lastShort;
		}

		if (result < 0) {
			// The final pass ignores the score floor. It takes the highest breakScore, plus the
			// comfort bonus, minus 0.04 per second from the preferred end held to the limit. The
			// >= keeps the latest cue on ties.
			for (double attemptMin : new double[]{minimum, 15.0}) {
				double bestScore = -1.0E9;
				for (int scan = first; scan < size; ++scan) {
					Segment cue = (Segment) cues.get(scan);
					if (cue.end > upper) break;
					if (cue.end - clipStart < attemptMin) continue;
					double score = breakScore(cues, scan);
					score += cue.end - clipStart >= comfortable ? 0.5 : 0.0;
					// Prefer breaks close to the preferred end.
					score -= Math.abs(cue.end - Math.min(preferred, limit)) * 0.04;
					if (score >= bestScore) {
						bestScore = score;
						result = scan;
					}
				}
				if (result >= 0) break;
			}
		}

		// With no cue chosen, the clip ends at preferred, held to the limit.
		return result >= 0 ? computeEndTime(cues, result, limit) : Math.min(preferred, limit);
	}

	/**
	 * Keeps proposed when it is out of range or already scores at least 3. Otherwise it tries the
	 * next good break up to 10 seconds later, then earlier good breaks down to firstIndex + 1 that
	 * keep 15 seconds. Failing both, it takes the best score among up to 40 cues before and 10
	 * seconds after proposed, which must beat proposed's own score.
	 */
	public static int adjustBreakIndex(ArrayList cues, int firstIndex, int proposed, double clipStart) {
		int size = cues.size();
		if (proposed < 0 || proposed >= size || isGoodBreak(cues, proposed)) return proposed;

		int target = proposed + 1;
		while (target < size && ((Segment) cues.get(target)).end - ((Segment) cues.get(proposed)).end <= 10.0
				&& ((Segment) cues.get(target)).end - clipStart <= 90.0) {
			if (isGoodBreak(cues, target)) return target;
			++target;
		}

		target = proposed - 1;
		while (target > firstIndex && ((Segment) cues.get(target)).end - clipStart >= 15.0) {
			if (isGoodBreak(cues, target)) return target;
			--target;
		}

		int best = proposed;
		double score = breakScore(cues, proposed);
		// Cues shorter than 15 seconds from clipStart are skipped; on equal scores the earlier
		// candidate, or proposed, is kept.
		int lowerBound = Math.max(firstIndex + 1, proposed - 40);

		for (target = lowerBound; target < size && ((Segment) cues.get(target)).end - clipStart <= 90.0
				&& ((Segment) cues.get(target)).end - ((Segment) cues.get(proposed)).end <= 10.0; ++target) {
			if (((Segment) cues.get(target)).end - clipStart < 15.0) continue;
			double candidateScore = breakScore(cues, target);
			if (candidateScore > score) {
				score = candidateScore;
				best = target;
			}
		}
		return best;
	}

	/**
	 * Rates cutting after cue index: -9 out of range, 6 at the last cue. Otherwise punctuation,
	 * the pause before the next cue, a line end and a closing verb raise the score. Function
	 * words, single characters, unpunctuated cues in dense text, a following conjunction and a
	 * question lower it. e.g. 'hai.' at a line end, with a 0.5 second pause and 'aur' next, scores
	 * 3 + 2 + 1 + 1 - 3.5 = 3.5.
	 */
	public static double breakScore(ArrayList cues, int index) {
		int cueCount = cues.size();
		if (index < 0 || index >= cueCount) return -9.0;
		if (index == cueCount - 1) return 6.0;
		Segment current = (Segment) cues.get(index);
		double score = 0.0;
		double silence = ((Segment) cues.get(index + 1)).start - current.end;
		if (current.punctuated) score += 3.0;
		if (silence >= 0.7) score += 3.0;
		else if (silence >= 0.45) score += 2.0;
		else if (silence >= 0.25) score += 1.0;
		else if (silence < 0.08) score -= 1.0;
		if (current.lineEnd) score += 1.0;
		String word = normalizeWord(current.text);
		if (auxiliaryVerbs.contains(word)) score += 1.0;
		if (stopWords.contains(word)) score -= 5.0;
		// Empty or one-character text loses 4 points unless it is a digit, 'i' or 'a'.
		if (word.length() <= 1 && !word.matches("[0-9]") && !word.equals("i") && !word.equals("a")) score -= 4.0;
		if (current.punctuationDense && !current.punctuated) score -= 2.0;
		if (conjunctions.contains(normalizeWord(((Segment) cues.get(index + 1)).text))) score -= 3.5;
		String tidy = current.text.trim();
		// Breaking right after a question is penalised.
		if (!tidy.endsWith("?")) {
			int start = index;
			int probed = 0;
			// A cue not ending in '?' is still penalised when the text from its sentence start, at
			// most 24 cues back, reads as a question; a cue ending in '?' is penalised directly.
			while (start > 0 && probed < 24) {
				if (((Segment) cues.get(start)).sentenceStart || ((Segment) cues.get(start - 1)).sentenceEnd) break;
				--start;
				++probed;
			}
			StringBuilder recent = new StringBuilder();
			for (int left = start; left <= index; ++left) {
				if (left > start) recent.append(' ');
				recent.append(((Segment) cues.get(left)).text == null ? "" : ((Segment) cues.get(left)).text.trim());
			}
			if (!isQuestion(recent.toString())) return score;
		}
		return score - 5.0;
	}

	/**
	 * The threshold of 3 is the same floor findBreakTime uses for acceptable breaks.
	 */
	public static boolean isGoodBreak(ArrayList cues, int index) {
		return breakScore(cues, index) >= 3.0;
	}

	/**
	 * Joins up to count cue texts from start with single spaces, treating null texts as empty.
	 */
	public static String joinText(ArrayList cues, int start, int count) {
		StringBuilder builder = new StringBuilder();
		for (int index = start; index < cues.size() && index < start + count; ++index) {
			if (index > start) builder.append(' ');
			builder.append(((Segment) cues.get(index)).text == null ? "" : ((Segment) cues.get(index)).text);
		}
		return builder.toString();
	}

	/**
	 * Returns true when the first five normalised words open with a discourse marker phrase, or
	 * when the first word is a leading filler.
	 */
	public static boolean startsWithConnector(String text) {
		if (text == null) return false;
		String head = firstWords(5, text);
		if (head.isEmpty()) return false;
		for (String phrase : discourseMarkerPhrases) {
			if (head.equals(phrase) || head.startsWith(phrase + " ")) return true;
		}
		String[] tokens = head.split(" ");
		String first = tokens[0];
		if (first.equals("to") && tokens.length > 1 && actionVerbs.contains(tokens[1])) return false;
		for (String filler : leadingFillers) {
			if (first.equals(filler)) return true;
		}
		return false;
	}

	public static boolean isStartBoundary(Segment cue, boolean sentenceOnly) {
		if (sentenceOnly) return cue.sentenceStart;
		return cue.sentenceStart || cue.lineStart;
	}

	/**
	 * Closing quotes, apostrophes, brackets and parentheses are peeled off first, so 'done.)' ends
	 * a sentence. Accepted endings are the period, question mark, exclamation mark, Devanagari
	 * danda and double danda, and the ellipsis character.
	 */
	public static boolean endsSentence(String text) {
		if (text == null) return false;
		String stripped = text.trim();
		while (!stripped.isEmpty() && "\"')\u201d\u2019]".indexOf(stripped.charAt(stripped.length() - 1)) >= 0) {
			stripped = stripped.substring(0, stripped.length() - 1).trim();
		}
		return stripped.endsWith(".") || stripped.endsWith("?") || stripped.endsWith("!")
				|| stripped.endsWith("\u0964") || stripped.endsWith("\u0965") || stripped.endsWith("\u2026");
	}

	/**
	 * Keeps only letters, digits and combining marks, lower-cased, so 'Hai,' becomes 'hai'; spaces
	 * vanish, so a multi-word text becomes one run of letters.
	 */
	public static String normalizeWord(String text) {
		StringBuilder builder = new StringBuilder();
		if (text != null) {
			for (int index = 0; index < text.length(); ++index) {
				char letter = text.charAt(index);
				// Non-spacing and combining spacing marks are kept so Devanagari vowel signs
				// survive.
				if (Character.isLetterOrDigit(letter) || Character.getType(letter) == Character.NON_SPACING_MARK
						|| Character.getType(letter) == Character.COMBINING_SPACING_MARK) {
					builder.append(Character.toLowerCase(letter));
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Returns up to count words, lower-cased with Locale.ROOT and stripped of leading and trailing
	 * ASCII punctuation, curly quotes and the danda. Tokens that become empty are skipped and do
	 * not count; e.g. 'Kya, aap?' gives 'kya aap'.
	 */
	public static String firstWords(int count, String text) {
		StringBuilder builder = new StringBuilder();
		int words = 0;
		String[] parts = text.trim().split("\\s+");
		for (String part : parts) {
			String word = part.toLowerCase(Locale.ROOT)
					.replaceAll("^[\\p{Punct}\u201c\u201d\u2018\u2019\u0964]+|[\\p{Punct}\u201c\u201d\u2018\u2019\u0964]+$", "");
			if (!word.isEmpty()) {
				if (words++ > 0) builder.append(' ');
				builder.append(word);
				if (words >= count) break;
			}
		}
		return builder.toString();
	}

	/**
	 * Returns the text of the last cue lying wholly inside [from, to], with 0.05 seconds of slack,
	 * preceded by earlier cues back to its sentence start. At most 17 earlier cues are added, and
	 * none that starts before from. Returns an empty string when no cue fits.
	 */
	public static String textAt(List lines, List captions, double from, double to) {
		ArrayList cues = alignCues(lines, captions);
		int active = -1;
		for (int index = 0; index < cues.size(); ++index) {
			if (((Segment) cues.get(index)).end <= to + 0.05 && ((Segment) cues.get(index)).start >= from - 0.05) active = index;
		}
		if (active < 0) return "";
		// Walk back to the start of the sentence, at most 17 cues, staying inside the range.
		int first = active;
		while (first > 0 && active - first < 17 && !((Segment) cues.get(first)).sentenceStart) {
			if (((Segment) cues.get(first - 1)).start < from - 0.05) break;
			--first;
		}
		StringBuilder builder = new StringBuilder();
		for (int index = first; index <= active; ++index) builder.append(((Segment) cues.get(index)).text.trim()).append(' ');
		return builder.toString().trim();
	}

	/**
	 * Matches equal words, or words both at least 4 characters long that share all but the last
	 * character of the shorter. e.g. 'karna' and 'karne' share 'karn' and match, while 'kar' and
	 * 'karo' do not.
	 */
	public static boolean isSimilarWord(String a, String b) {
		if (a.isEmpty() || b.isEmpty()) return false;
		if (a.equals(b)) return true;
		int shared = Math.min(a.length(), b.length());
		return shared >= 4 && a.regionMatches(0, b, 0, shared - 1);
	}

	/**
	 * Joins from start up to the next sentence end, stopping before a cue that opens a sentence or
	 * line, or after 25 cues; the start cue is always included.
	 */
	public static String joinUntilBreak(ArrayList cues, int start) {
		StringBuilder builder = new StringBuilder();
		for (int index = start; index < cues.size() && index < start + 25 && (index <= start
				|| (!((Segment) cues.get(index)).sentenceStart && !((Segment) cues.get(index)).lineStart)); ++index) {
			if (index > start) builder.append(' ');
			builder.append(((Segment) cues.get(index)).text == null ? "" : ((Segment) cues.get(index)).text);
			if (((Segment) cues.get(index)).sentenceEnd) break;
		}
		return builder.toString();
	}

	/**
	 * Groups cues that end after first and start before last into phrases, each an Object[] of
	 * boxed start, end and trimmed text. A group closes at a punctuated cue, a pause of 0.3
	 * seconds, a line end followed by a 0.12 second pause, 14 cues, or the final cue.
	 */
	public static ArrayList buildSegments(ArrayList lines, ArrayList captions, double first, double last) {
		ArrayList cues = alignCues(lines, captions);
		ArrayList result = new ArrayList();
		StringBuilder builder = new StringBuilder();
		double start = -1.0;
		double end = 0.0;
		int words = 0;
		for (int index = 0; index < cues.size(); ++index) {
			Segment cue = (Segment) cues.get(index);
			if (cue.end <= first + 0.05) continue;
			if (cue.start >= last) break;
			if (start < 0.0) start = cue.start;
			end = cue.end;
			builder.append(cue.text.trim()).append(' ');
			++words;
			// The final cue gets a 9 second gap, so it always closes its group.
			double silence = index + 1 < cues.size() ? ((Segment) cues.get(index + 1)).start - cue.end : 9.0;
			if (cue.punctuated || silence >= 0.3 || (cue.lineEnd && silence >= 0.12) || words >= 14 || index == cues.size() - 1) {
				result.add(new Object[]{start, cue.end, builder.toString().trim()});
				builder.setLength(0);
				start = -1.0;
				words = 0;
			}
		}
		if (builder.length() > 0) {
			// A group still open when a cue starts past last ends with its last included cue.
			result.add(new Object[]{start, end, builder.toString().trim()});
		}
		return result;
	}
}
