package app.ui;

import android.net.Uri;

import java.util.ArrayList;

/**
 * What a job is asked to do. Kind 1 (ANALYZE) makes shorts from the video at url or localUri;
 * kind 2 (CAPTION) re-renders the clips at clipIndices of the open project with style, or removes
 * their captions when style is null.
 */
public final class JobRequest {
	public int kind;
	public String url;
	public Uri localUri;
	public String title;
	public double duration;
	public String thumbUrl;
	/** Number of shorts to make. */
	public int count = 1;
	/** 1 podcast, 2 movies, 3 gaming, 4 other. */
	public int category = 4;
	public FrameMode frame = FrameMode.BLUR;
	public boolean faceTrack;
	/** 1 portrait 9:16, 2 square 1:1, 3 wide 16:9. */
	public int aspect = 1;
	/** Caption script: "roman", "deva" or "en". */
	public String script;
	/** Chosen audio track; "" is the default audio. */
	public String audioLang;
	public String audioLangName;
	/** Caption style to burn in; null means no captions. */
	public CaptionStyle style;
	public CaptionLayout layout;
	public final ArrayList<Integer> clipIndices = new ArrayList<>();
}
