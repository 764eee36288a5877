package com.draronia.shortsmaker.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.AspectUtils;
import app.ui.AssGenerator;
import app.ui.CaptionSegment;
import app.ui.CaptionSupport;
import app.ui.ShortItem;
import app.ui.VideoProject;

/**
 * Helpers around a project's clips: the key of their aligned words, those words, their framing,
 * and their words in the caption script.
 */
public final class ClipUtils {
	private ClipUtils() {
	}

	/**
	 * Key of the words a clip's aligned words were made from, which are the transcript words of
	 * its span: 16 hex digits of the SHA-1 of start and end in milliseconds. A moved start or end
	 * gives another key, so words aligned before are not used.
	 */
	public static String computeWordsHash(ShortItem clip) {
		String span = String.format(Locale.US, "%d-%d", Math.round(clip.start * 1000), Math.round(clip.end * 1000));
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(span.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i] & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			return span;
		}
	}

	/**
	 * Words from a JSON array of {"word" (or "text"), "start", "end"[, "group"]} in seconds, as the
	 * transcript stores them. Entries without text or times are skipped; text that is not such an
	 * array gives no words.
	 */
	public static ArrayList<CaptionSegment> parseWords(String json) {
		ArrayList<CaptionSegment> words = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o == null) continue;
				String text = o.optString("word", o.optString("text", "")).trim();
				double start = o.optDouble("start"), end = o.optDouble("end");
				if (text.isEmpty() || Double.isNaN(start) || Double.isNaN(end)) continue;
				CaptionSegment word = new CaptionSegment(text, start, end);
				word.group = o.optInt("group", -1);
				words.add(word);
			}
		} catch (Exception ignored) {
		}
		return words;
	}

	/**
	 * Whether the project's shorts fill the frame whatever frame mode is stored: face-tracked
	 * podcasts, which are cropped to follow the speaker (not in landscape).
	 */
	public static boolean isFillFrame(VideoProject project) {
		return project.faceTrack && project.podcast && AspectUtils.parseAspect(project.aspect) != 3;
	}

	/**
	 * The words as the caption script shows them (decideTransliterationMode): kept, each word
	 * transliterated by the AI ("roman", "deva"), or translated into English line by line. The
	 * words of one translated line share a group, so they show as one static block, and share the
	 * line's time by length. When the AI fails the words are kept as they are.
	 */
	public static ArrayList<CaptionSegment> convertWords(ClipAiService ai, List<CaptionSegment> words,
			String language, String script) {
		ArrayList<CaptionSegment> out = new ArrayList<>(words);
		String mode = CaptionSupport.decideTransliterationMode(words, language, script);
		if ("keep".equals(mode)) return out;
		if (!"translate".equals(mode)) {
			ArrayList<String> texts = new ArrayList<>();
			for (CaptionSegment w : words) texts.add(w.text);
			ArrayList<String> converted = ai.convertScript(texts, mode);
			if (converted == null) return out;
			out.clear();
			for (int i = 0; i < words.size(); i++) {
				CaptionSegment w = words.get(i).withTimes(words.get(i).start, words.get(i).end);
				w.text = converted.get(i);
				out.add(w);
			}
			return out;
		}
		// A line ends at a sentence end, a pause over 0.75 s or 4.5 s after it began, where
		// AssGenerator starts a new caption block too.
		ArrayList<int[]> spans = new ArrayList<>();
		ArrayList<String> lines = new ArrayList<>();
		int first = 0;
		for (int i = 0; i < words.size(); i++) {
			CaptionSegment w = words.get(i);
			boolean last = i + 1 == words.size();
			if (last || AssGenerator.endsSentence(w.text) || words.get(i + 1).start - w.end > 0.75
					|| words.get(i + 1).end - words.get(first).start > 4.5) {
				StringBuilder line = new StringBuilder();
				for (int k = first; k <= i; k++) line.append(k > first ? " " : "").append(words.get(k).text);
				spans.add(new int[]{first, i});
				lines.add(line.toString());
				first = i + 1;
			}
		}
		ArrayList<String> translated = ai.translateLines(lines, CaptionSupport.languageName(script));
		if (translated == null) return out;
		out.clear();
		for (int i = 0; i < lines.size(); i++) {
			String[] parts = translated.get(i).trim().split("\\s+");
			if (parts[0].isEmpty()) continue;
			double start = words.get(spans.get(i)[0]).start;
			double end = words.get(spans.get(i)[1]).end;
			int chars = 0;
			for (String part : parts) chars += part.length();
			double t = start;
			for (int k = 0; k < parts.length; k++) {
				double next = k + 1 == parts.length ? end : t + (end - start) * parts[k].length() / chars;
				CaptionSegment w = new CaptionSegment(parts[k], t, next);
				w.group = i;
				w.sentenceEnd = k + 1 == parts.length;
				out.add(w);
				t = next;
			}
		}
		return out;
	}
}
