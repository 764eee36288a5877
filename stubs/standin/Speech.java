package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the Groq and Gemini speech services: the uploaded audio is decoded by
 * ffmpeg to 16 kHz mono WAV and recognised by Debian's pocketsphinx_continuous (English model,
 * "-time yes" for word times). Each pause-bounded utterance becomes one line.
 */
final class Speech {
	static final class Word {
		final String text;
		final double start, end, prob;

		Word(String text, double start, double end, double prob) {
			this.text = text;
			this.start = start;
			this.end = end;
			this.prob = prob;
		}
	}

	/** An utterance: words between two pauses. */
	static final class Line {
		final List<Word> words;

		Line(List<Word> words) {
			this.words = words;
		}

		double start() {
			return words.get(0).start;
		}

		double end() {
			return words.get(words.size() - 1).end;
		}

		// pocketsphinx gives no punctuation: a line is one sentence, a question when it opens
		// with a question word.
		String text() {
			StringBuilder b = new StringBuilder();
			for (Word w : words) b.append(b.length() == 0 ? "" : " ").append(w.text);
			if (b.length() > 0) b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
			return b.append(QUESTION_WORDS.contains(words.get(0).text.toLowerCase()) ? "?" : ".").toString();
		}
	}

	static final Set<String> QUESTION_WORDS = new HashSet<>(Arrays.asList("why", "what", "how", "who", "whom",
			"whose", "when", "where", "which", "is", "are", "do", "does", "did", "can", "could", "would",
			"should", "will", "have", "has", "kya", "kaise", "kyun", "kyon", "kab", "kahan", "kaun", "kitna"));

	/** Thrown when ffmpeg cannot read the upload as audio. */
	static final class BadAudio extends IOException {
		BadAudio(String message) {
			super(message);
		}
	}

	final File wav;
	final double duration;

	private Speech(File wav, double duration) {
		this.wav = wav;
		this.duration = duration;
	}

	/** Decodes any audio ffmpeg reads into a temporary 16 kHz mono WAV; call delete() after. */
	static Speech decode(byte[] audio) throws IOException {
		File dir = Files.createTempDirectory("standin-speech").toFile();
		File in = new File(dir, "in.bin");
		File wav = new File(dir, "audio.wav");
		Files.write(in.toPath(), audio);
		try {
			run(120, "ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.getPath(), "-vn", "-ac", "1",
					"-ar", "16000", "-c:a", "pcm_s16le", "-f", "wav", wav.getPath());
		} catch (IOException e) {
			wav.delete();
			throw new BadAudio("could not process file - is it a valid media file? (" + e.getMessage().replace(in.getPath(), "file").trim() + ")");
		} finally {
			in.delete();
			if (!wav.exists()) dir.delete();
		}
		return new Speech(wav, dataBytes(wav) / 32000.0);
	}

	/** Size of the WAV "data" chunk (16-bit mono at 16 kHz is 32000 bytes a second). */
	private static long dataBytes(File wav) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			long pos = 12;
			byte[] id = new byte[4];
			while (pos + 8 <= f.length()) {
				f.seek(pos);
				f.readFully(id);
				long size = Integer.toUnsignedLong(Integer.reverseBytes(f.readInt()));
				if (new String(id, StandardCharsets.US_ASCII).equals("data")) return Math.min(size, f.length() - pos - 8);
				pos += 8 + size + (size & 1);
			}
			return f.length() - 44;
		}
	}

	/** Runs the recogniser; lines longer than maxLineSec are split at their widest pause. */
	List<Line> recognize(double maxLineSec) throws IOException {
		String out = run(120 + (long) (duration * 4), System.getProperty("standin.pocketsphinx", "pocketsphinx_continuous"),
				"-infile", wav.getPath(), "-time", "yes", "-logfn", "/dev/null");
		List<Line> lines = new ArrayList<>();
		List<Word> current = new ArrayList<>();
		for (String row : out.split("\n")) {
			String[] f = row.trim().split("\\s+");
			if (f.length != 4 || !f[1].matches("[\\d.]+") || !f[2].matches("[\\d.]+")) continue;
			String token = f[0];
			if (token.equals("<s>") || token.equals("</s>")) {
				// Each utterance is framed by <s> ... </s>.
				if (!current.isEmpty()) lines.add(new Line(current));
				current = new ArrayList<>();
				continue;
			}
			// Pauses and fillers (<sil>, [NOISE], ++GARBAGE++) are not words.
			if (token.startsWith("<") || token.startsWith("[") || token.startsWith("+")) continue;
			token = token.replaceAll("\\(\\d+\\)$", "");
			if (token.equals("i") || token.startsWith("i'")) token = "I" + token.substring(1);
			current.add(new Word(token, Double.parseDouble(f[1]), Double.parseDouble(f[2]) + 0.01, Double.parseDouble(f[3])));
		}
		if (!current.isEmpty()) lines.add(new Line(current));
		List<Line> result = new ArrayList<>();
		for (Line line : lines) split(line, maxLineSec, result);
		return result;
	}

	private static void split(Line line, double maxSec, List<Line> out) {
		if (line.end() - line.start() <= maxSec || line.words.size() < 2) {
			out.add(line);
			return;
		}
		int cut = 1;
		double widest = -1;
		for (int i = 1; i < line.words.size(); i++) {
			double gap = line.words.get(i).start - line.words.get(i - 1).end;
			if (gap > widest) {
				widest = gap;
				cut = i;
			}
		}
		split(new Line(line.words.subList(0, cut)), maxSec, out);
		split(new Line(line.words.subList(cut, line.words.size())), maxSec, out);
	}

	void delete() {
		File dir = wav.getParentFile();
		wav.delete();
		dir.delete();
	}

	/** Runs a tool and returns its standard output; a failure throws with its stderr. */
	private static String run(long timeoutSec, String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		try {
			if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new IOException(cmd[0] + " timed out");
			}
			errReader.join();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			throw new IOException(cmd[0] + " interrupted");
		}
		if (p.exitValue() != 0) throw new IOException(cmd[0] + " failed: " + err.toString("UTF-8"));
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try (InputStream s = in) {
			s.transferTo(out);
		} catch (IOException ignored) {
		}
	}
}
