package app.ui;

/** FFmpeg argument lists for the pipeline's media steps. */
public final class MediaCommands {
	private MediaCommands() {
	}

	/**
	 * Speech-only copy small enough for the transcription upload: first audio track, mono 16 kHz
	 * Opus at 24 kbit/s in Ogg (about 11 MB per hour).
	 */
	public static String[] compressSpeech(String in, String out) {
		return new String[] {"-y", "-hide_banner", "-i", in, "-map", "0:a:0", "-vn", "-sn", "-ac", "1", "-ar", "16000",
				"-c:a", "libopus", "-b:a", "24k", "-application", "voip", out};
	}
}
