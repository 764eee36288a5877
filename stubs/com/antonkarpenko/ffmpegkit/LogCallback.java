// Stand-in for FFmpegKit's LogCallback: called when ffmpeg wrote a log line.
package com.antonkarpenko.ffmpegkit;

public interface LogCallback {
	void apply(Log log);
}
