package app.ui;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.draronia.shortsmaker.CaptionStudioActivity;
import com.draronia.shortsmaker.core.ClipAiService;
import com.draronia.shortsmaker.core.ClipUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Background work of the caption studio, handed back to it through TaskRunnable. Kind 3 grabs a
 * frame of the clip (TaskRunnable case 1); kind 4 turns the sample words into the chosen caption
 * script (TaskRunnable case 2).
 */
public final class WorkerRunnable implements Runnable {
	public final int kind;
	public final CaptionStudioActivity activity;
	public FrameMode frameMode;
	public ShortItem clip;
	public VideoProject project;
	public Transcript transcript;
	public ArrayList<CaptionSegment> words;
	public String script;

	public WorkerRunnable(CaptionStudioActivity activity, FrameMode frameMode, ShortItem clip, VideoProject project, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.frameMode = frameMode;
		this.clip = clip;
		this.project = project;
	}

	public WorkerRunnable(CaptionStudioActivity activity, Transcript transcript, ArrayList words, String script) {
		this.kind = 4;
		this.activity = activity;
		this.transcript = transcript;
		this.words = words;
		this.script = script;
	}

	@Override
	public void run() {
		if (kind == 3) {
			Bitmap frame = grabFrame();
			// Without a frame the preview keeps its placeholder.
			if (frame != null) {
				activity.runOnUiThread(new TaskRunnable(activity, frame, frameMode, 1));
			}
			return;
		}
		String language = transcript == null ? "" : transcript.language;
		ArrayList<CaptionSegment> shown = ClipUtils.convertWords(
				new ClipAiService(activity, new Canceller()), words, language, script);
		activity.runOnUiThread(new TaskRunnable(activity, script, 2, shown));
	}

	/**
	 * A frame 1.5 s into the short without captions, else into the rendered short, else 1.5 s into
	 * the clip in the source video; at most 720 px wide. Null when none can be read.
	 */
	Bitmap grabFrame() {
		File dir = project.projectDir(activity);
		String[] files = {clip.rawPath, clip.outPath, new File(dir, "source_video.mp4").getPath(),
				new File(dir, "source_local.mp4").getPath()};
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null || files[i].isEmpty() || !new File(files[i]).isFile()) continue;
			long timeUs = (long) (((i < 2 ? 0 : clip.start) + Math.min(1.5, clip.duration() / 2)) * 1e6);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(files[i]);
				Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				if (frame == null) continue;
				if (frame.getWidth() > 720) {
					frame = Bitmap.createScaledBitmap(frame, 720, Math.round(frame.getHeight() * 720f / frame.getWidth()), true);
				}
				return frame;
			} catch (Exception ignored) {
			} finally {
				try {
					retriever.release();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}
}
