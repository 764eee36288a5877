/*
 * The same prompt always gives the same answer here, since nothing is random, where Gemini's
 * replies can vary from one call to the next.
 */
package standin;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the Gemini API: the text answers, computed from the prompt. Clips are
 * windows of the prompt's transcript rows scored by simple text rules, endings are chosen from
 * the listed phrases, scripts are converted by ICU's transliterators (android.icu in
 * android-all), and translations come back unchanged since no served package translates.
 */
final class Answers {
	/**
	 * These word lists know only English and romanised Hindi, so for text in other languages the
	 * hook, standalone and payoff rules find no connectors or pronouns and fall back to their
	 * neutral values, where Gemini reads the meaning of the text itself.
	 */
	static final Set<String> CONNECTORS = words("and so but because or um uh like yeah okay aur toh to matlab wahi haan isliye lekin kyunki achha dekho basically ki phir then");
	static final Set<String> PRONOUNS = words("he she it this that they them those these his her its woh yeh wo ye");
	static final Set<String> STOP = words("a an the of to in on at for with is are was were be been am I you we he she it they this that these those my your our his her their me us him them what which who why how when where do does did not no yes just very really so and or but if then than there here have has had will would can could should about from as by i'm it's don't that's hai ki ka ke ko se mein main bhi nahi ek toh aur ho tha the");
	static final Set<String> NEW_POINT = words("also another second next secondly finally now");
	static final Set<String> PROFANITY = words("fuck fucking shit bitch bastard asshole chutiya bhenchod madarchod gandu harami kamina");

	static Set<String> words(String list) {
		return new HashSet<>(Arrays.asList(list.toLowerCase(Locale.ROOT).split(" ")));
	}

	static List<String> tokens(String text) {
		List<String> out = new ArrayList<>();
		for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{M}\\p{N}']+")) if (!t.isEmpty()) out.add(t);
		return out;
	}

	static String first(String text) {
		List<String> t = tokens(text);
		return t.isEmpty() ? "" : t.get(0);
	}

	static String last(String text) {
		List<String> t = tokens(text);
		return t.isEmpty() ? "" : t.get(t.size() - 1);
	}

	static boolean isQuestion(String text) {
		return text.trim().endsWith("?") || Speech.QUESTION_WORDS.contains(first(text));
	}

	static String clipWords(String text, boolean fromEnd) {
		String[] w = text.trim().split("\\s+");
		int n = Math.min(15, w.length);
		return String.join(" ", Arrays.asList(w).subList(fromEnd ? w.length - n : 0, fromEnd ? w.length : n));
	}

	static int clamp(double v) {
		return (int) Math.max(0, Math.min(100, Math.round(v)));
	}

	/** One transcript row of a clip prompt: "12 [30-34] text". */
	static final class Row {
		final int line;
		final double start, end;
		final String text;

		Row(int line, double start, double end, String text) {
			this.line = line;
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	// ---- clip picking ----

	static JSONArray clips(String prompt, JSONObject schema) throws Exception {
		int wanted = intOf(prompt, "Find the (\\d+) clips", 5);
		String lengthLine = find(prompt, "- Length: ([^\n]*)");
		double minLen = 1e9, maxLen = intOf(lengthLine, "Never longer than (\\d+)", 90);
		double prefLo = 0, prefHi = maxLen;
		Matcher m = Pattern.compile("(\\d+)-(\\d+) s").matcher(lengthLine);
		for (boolean firstRange = true; m.find(); firstRange = false) {
			minLen = Math.min(minLen, Double.parseDouble(m.group(1)));
			if (firstRange) {
				prefLo = Double.parseDouble(m.group(1));
				prefHi = Double.parseDouble(m.group(2));
			}
		}
		if (minLen > maxLen) minLen = Math.min(maxLen, 30);
		boolean podcastFocus = prompt.contains("QUESTION-LED CLIPS");
		List<Row> rows = new ArrayList<>();
		int at = prompt.indexOf("TRANSCRIPT (line number");
		Matcher r = Pattern.compile("(?m)^(\\d+) \\[(\\d+)-(\\d+)\\] (.*)$").matcher(at < 0 ? "" : prompt.substring(at));
		while (r.find()) {
			rows.add(new Row(Integer.parseInt(r.group(1)), Double.parseDouble(r.group(2)), Double.parseDouble(r.group(3)), r.group(4)));
		}
		int questions = 0;
		for (Row row : rows) if (isQuestion(row.text)) questions++;
		boolean podcast = podcastFocus || questions >= 3 && questions * 10 >= rows.size();
		// A transcript shorter than the minimum still gives its longest complete windows.
		double span = rows.isEmpty() ? 0 : rows.get(rows.size() - 1).end - rows.get(0).start;
		boolean shortVideo = span < minLen;
		List<JSONObject> candidates = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			for (int j = i; j < rows.size(); j++) {
				double len = rows.get(j).end - rows.get(i).start;
				if (len > maxLen) break;
				if (shortVideo ? len >= span * 0.5 : len >= minLen) {
					candidates.add(scoreWindow(rows, i, j, podcast, prefLo, prefHi));
				}
			}
		}
		candidates.sort((a, b) -> Double.compare(b.optDouble("_rank"), a.optDouble("_rank")));
		List<JSONObject> picked = new ArrayList<>();
		for (JSONObject c : candidates) {
			if (picked.size() >= wanted) break;
			boolean overlaps = false;
			for (JSONObject p : picked) {
				if (Math.min(c.optDouble("end"), p.optDouble("end")) - Math.max(c.optDouble("start"), p.optDouble("start")) > 0) overlaps = true;
			}
			if (!overlaps) picked.add(c);
		}
		JSONArray out = new JSONArray();
		JSONObject items = schema == null ? null : schema.optJSONObject("items");
		JSONArray order = items == null ? null : items.optJSONArray("propertyOrdering");
		if (order == null && items != null && items.optJSONObject("properties") != null) order = items.optJSONObject("properties").names();
		for (JSONObject c : picked) {
			c.put("video_is_podcast", podcast);
			c.remove("_rank");
			if (order == null) {
				out.put(c);
				continue;
			}
			// Only the fields the response schema names are returned, in its order.
			JSONObject shaped = new JSONObject();
			for (int k = 0; k < order.length(); k++) {
				if (c.has(order.optString(k))) shaped.put(order.optString(k), c.get(order.optString(k)));
			}
			out.put(shaped);
		}
		return out;
	}

	static JSONObject scoreWindow(List<Row> rows, int i, int j, boolean podcast, double prefLo, double prefHi) throws Exception {
		Row a = rows.get(i), b = rows.get(j);
		String opener = first(a.text), closer = last(b.text);
		boolean question = isQuestion(a.text) && j > i;
		boolean connectorStart = CONNECTORS.contains(opener), pronounStart = PRONOUNS.contains(opener);
		StringBuilder all = new StringBuilder();
		for (int k = i; k <= j; k++) all.append(rows.get(k).text).append(' ');
		List<String> toks = tokens(all.toString());
		Map<String, Integer> content = new LinkedHashMap<>();
		boolean profanity = false, digits = false;
		for (String t : toks) {
			if (PROFANITY.contains(t)) profanity = true;
			if (t.matches(".*\\d.*")) digits = true;
			if (!STOP.contains(t) && t.length() > 2) content.merge(t, 1, Integer::sum);
		}
		double len = Math.max(1, b.end - a.start);
		int contentFirst = 0;
		for (String t : tokens(a.text)) if (!STOP.contains(t)) contentFirst++;
		int hook = clamp(question ? 85 : connectorStart ? 30 : pronounStart ? 40 : 50 + Math.min(20, 4 * contentFirst));
		int standalone = clamp(80 - (pronounStart ? 35 : 0) - (connectorStart ? 25 : 0));
		double richness = content.size() / (double) Math.max(1, toks.size());
		int value = clamp(40 + 40 * richness + 5 * Math.min(4, toks.size() / len) + (digits ? 10 : 0));
		boolean endsQuestion = b.text.trim().endsWith("?");
		boolean nextIsNew = j + 1 >= rows.size() || isQuestion(rows.get(j + 1).text) || NEW_POINT.contains(first(rows.get(j + 1).text));
		int payoff = clamp((endsQuestion ? 30 : CONNECTORS.contains(closer) ? 25 : 75) + (nextIsNew ? 10 : 0));
		// The scores Gemini would judge are fixed weighted sums here. For example, with hook 85,
		// standalone 80, value 60 and payoff 85, the sum is 29.75 + 16 + 15 + 17 = 77.75. A
		// podcast question adds 5 to that, and the total is then rounded and clamped to 100.
		double composite = hook * 0.35 + standalone * 0.20 + value * 0.25 + payoff * 0.20;
		int viral = clamp(composite + (podcast && question ? 5 : 0));
		double rank = viral - (len < prefLo || len > prefHi ? 8 : 0) + Math.min(5, len / 20.0);
		// The title is made of the window's most repeated content words.
		List<String> top = new ArrayList<>(content.keySet());
		top.sort((x, y) -> content.get(y) - content.get(x));
		List<String> titleWords = new ArrayList<>();
		for (String t : top.size() >= 3 ? top.subList(0, Math.min(5, top.size())) : tokens(a.text).subList(0, Math.min(5, tokens(a.text).size()))) {
			titleWords.add(Character.toUpperCase(t.charAt(0)) + t.substring(1));
		}
		String allText = all.toString().toLowerCase(Locale.ROOT);
		// The clip type comes from keyword matches checked in a fixed order, so a story that
		// mentions a joke is typed "funny" before "story" is ever tried.
		String type = question ? "qa" : allText.matches(".*\\b(haha|laugh|funny|joke)\\b.*") ? "funny"
				: allText.matches(".*\\b(i think|i feel|i believe|in my opinion|mujhe lagta)\\b.*") ? "opinion"
				: allText.matches(".*\\b(happened|then i|when i|was|did)\\b.*") ? "story" : digits ? "fact" : "other";
		String reason = hook >= value && hook >= payoff ? (question ? "opens with a clear question" : "strong clear opening line")
				: value >= payoff ? "dense varied talk on one topic" : "ends on a finished point";
		JSONObject c = new JSONObject();
		c.put("type", type).put("question_line", question ? a.line : -1).put("start_line", a.line).put("end_line", b.line)
				.put("start", a.start).put("end", b.end).put("hook_text", clipWords(a.text, false))
				.put("end_text", clipWords(b.text, true))
				.put("end_reason", nextIsNew ? "sentence ends before the next topic" : "last full sentence within the limit")
				.put("topic_complete", nextIsNew && !endsQuestion).put("title", String.join(" ", titleWords))
				.put("needs_context", standalone < 50).put("hook_score", hook).put("standalone_score", standalone)
				.put("value_score", value).put("payoff_score", payoff).put("viral_score", viral).put("reason", reason)
				.put("has_profanity", profanity).put("_rank", rank);
		return c;
	}

	// ---- clip endings ----

	static JSONArray endings(String prompt) throws Exception {
		JSONArray out = new JSONArray();
		Matcher head = Pattern.compile("(?m)^=== CLIP (\\d+) .*===$").matcher(prompt);
		List<int[]> heads = new ArrayList<>();
		while (head.find()) heads.add(new int[]{Integer.parseInt(head.group(1)), head.end()});
		for (int h = 0; h < heads.size(); h++) {
			int to = h + 1 < heads.size() ? prompt.indexOf("=== CLIP", heads.get(h)[1]) : prompt.length();
			List<String> phrases = new ArrayList<>();
			int floorIdx = -1, limitIdx = -1;
			for (String row : prompt.substring(heads.get(h)[1], to).split("\n")) {
				if (row.startsWith("---- MINIMUM")) floorIdx = phrases.size();
				else if (row.startsWith("---- 90 SECOND LIMIT")) limitIdx = phrases.size();
				else if (row.matches("\\d+ \\[\\+-?\\d+s\\] .*")) phrases.add(row.substring(row.indexOf("] ") + 2));
			}
			if (phrases.isEmpty()) continue;
			boolean pastLimit = limitIdx >= 0;
			if (limitIdx < 0) limitIdx = phrases.size();
			boolean punctuated = false;
			for (String p : phrases) if (p.matches(".*[.!?]$")) punctuated = true;
			// Ends are chosen after the minimum marker; a story shorter than it may end before.
			int from = floorIdx >= 0 && floorIdx < limitIdx ? floorIdx : 0;
			int choice = -1;
			String reason = null;
			boolean complete = true;
			// The first new question or point after the minimum ends the topic just before it.
			for (int q = from + 1; q < limitIdx && choice < 0; q++) {
				String p = phrases.get(q);
				if (isQuestion(p) || NEW_POINT.contains(first(p))) {
					choice = lastGoodEnd(phrases, from, q, punctuated);
					reason = "next topic starts right after";
				}
			}
			if (choice < 0) {
				choice = lastGoodEnd(phrases, from, limitIdx, punctuated);
				complete = !pastLimit;
				reason = pastLimit ? "last full sentence before the limit" : "the talk ends here";
			}
			if (choice < 0) {
				choice = limitIdx - 1;
				complete = false;
				reason = "no full sentence end found";
			}
			out.put(new JSONObject().put("clip", heads.get(h)[0]).put("end_phrase", choice)
					.put("complete", complete).put("reason", reason));
		}
		return out;
	}

	/** The last phrase in [from, to) that ends a sentence: not on a connector, comma or question. */
	static int lastGoodEnd(List<String> phrases, int from, int to, boolean punctuated) {
		for (int p = to - 1; p >= from; p--) {
			String t = phrases.get(p).trim();
			if (t.endsWith(",") || t.endsWith("?") || CONNECTORS.contains(last(t))) continue;
			if (punctuated && !t.matches(".*[.!]$")) continue;
			return p;
		}
		return -1;
	}

	// ---- script conversion ----

	static final Pattern DEVANAGARI = Pattern.compile("[\\u0900-\\u097F]");
	static final Pattern ARABIC = Pattern.compile("[\\u0600-\\u06FF]");

	static JSONArray convert(JSONArray items, boolean toDevanagari) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			String w = items.optString(i, "");
			out.put(toDevanagari ? toDevanagari(w) : toRoman(w));
		}
		return out;
	}

	static String toRoman(String w) {
		if (ARABIC.matcher(w).find()) return Transliterator.getInstance("Arabic-Latin; Latin-ASCII").transliterate(w).replace("'", "");
		if (!DEVANAGARI.matcher(w).find()) return w;
		StringBuilder out = new StringBuilder();
		// Word by word, so a word ending in a bare consonant loses its final inherent "a" as
		// Hindi speech does ("\u092B\u093C\u094B\u0928" -> "fon").
		for (String part : w.split("(?<=\\s)|(?=\\s)")) {
			// The nasal dot is typed "n", or "m" before p/b/m.
			String roman = Transliterator.getInstance("Devanagari-Latin").transliterate(part).replaceAll("\u1E41(?![pbm])", "n");
			roman = Transliterator.getInstance("Latin-ASCII").transliterate(roman).replace("'", "");
			char lastChar = part.isEmpty() ? ' ' : part.charAt(part.length() - 1);
			boolean bareConsonant = lastChar >= '\u0915' && lastChar <= '\u0939' || lastChar >= '\u0958' && lastChar <= '\u095F' || lastChar == '\u093C';
			if (bareConsonant && roman.length() > 2 && roman.endsWith("a")) roman = roman.substring(0, roman.length() - 1);
			out.append(roman);
		}
		return out.toString();
	}

	static String toDevanagari(String w) {
		if (DEVANAGARI.matcher(w).find()) return w;
		String latin = ARABIC.matcher(w).find() ? Transliterator.getInstance("Arabic-Latin; Latin-ASCII").transliterate(w) : w;
		// Only letters change, so digits and punctuation stay as they are. Casual Roman Hindi
		// spells long vowels short: "ee"/"oo" are long i/u, e/o are always long, and a final "a"
		// is long ("kya").
		Matcher letters = Pattern.compile("\\p{L}+").matcher(latin);
		StringBuffer out = new StringBuffer();
		while (letters.find()) {
			String s = letters.group().toLowerCase(Locale.ROOT).replace("ee", "\u012B").replace("oo", "\u016B")
					.replaceAll("(?<!a)e", "\u0113").replaceAll("(?<!a)o", "\u014D").replaceAll("(?<=\\p{L}\\p{L})a$", "\u0101");
			letters.appendReplacement(out, Matcher.quoteReplacement(Transliterator.getInstance("Latin-Devanagari").transliterate(s)));
		}
		return letters.appendTail(out).toString();
	}

	// ---- small parsing helpers ----

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "";
	}

	static int intOf(String text, String regex, int fallback) {
		String v = find(text, regex);
		return v.isEmpty() ? fallback : Integer.parseInt(v);
	}
}
