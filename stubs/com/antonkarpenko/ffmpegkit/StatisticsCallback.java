// Stand-in for FFmpegKit's StatisticsCallback: called when ffmpeg reported its position.
package com.antonkarpenko.ffmpegkit;

public interface StatisticsCallback {
	void apply(Statistics statistics);
}
