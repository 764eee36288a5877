package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes test videos for the YouTube stand-in (YoutubeService): Debian's espeak-ng speaks one text
 * per language and ffmpeg lays the speech tracks under a moving 720p test pattern (H.264 with a
 * keyframe every 2 s, AAC). The first track is the default and original one, the others are
 * marked as dubs, so a video with several texts offers several audio languages.
 */
public final class Media {
	private Media() {
	}

	/** Writes dir/<id>.mp4, seconds long, titled title, with one audio track per (language, text) pair. */
	public static File make(File dir, String id, String title, double seconds, String... langText) throws Exception {
		File tmp = Files.createTempDirectory("media").toFile();
		File out = new File(dir, id + ".mp4");
		try {
			List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=30"));
			List<String> maps = new ArrayList<>(List.of("-map", "0:v"));
			for (int k = 0; k + 1 < langText.length; k += 2) {
				File wav = new File(tmp, k + ".wav");
				YoutubeService.run("espeak-ng", "-v", langText[k].equals("en") ? "en-us+f2" : langText[k], "-s", "130", "-w", wav.getPath(), langText[k + 1]);
				cmd.addAll(List.of("-i", wav.getPath()));
				maps.addAll(List.of("-map", (k / 2 + 1) + ":a", "-metadata:s:a:" + k / 2, "language=" + new Locale(langText[k]).getISO3Language(),
						"-disposition:a:" + k / 2, k == 0 ? "default" : "dub"));
			}
			cmd.addAll(maps);
			cmd.addAll(List.of("-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-crf", "30", "-g", "60",
					"-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "128k", "-ar", "44100", "-ac", "2", "-af", "apad",
					"-metadata", "title=" + title, out.getPath()));
			dir.mkdirs();
			YoutubeService.run(cmd.toArray(new String[0]));
			return out;
		} finally {
			for (File f : tmp.listFiles())
				f.delete();
			tmp.delete();
		}
	}
}
