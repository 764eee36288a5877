package app.ui;

import java.io.File;

import org.json.JSONObject;

/** The downloaded audio, the video info it came with (or null), and the seconds spent finding and reading it. */
public final class AudioResult {
	public File file;
	public JSONObject info;
	public double readSec;
	public double elapsedSec;
}
