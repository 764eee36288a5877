// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback: called when a run has ended.
package com.antonkarpenko.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
	void apply(FFmpegSession session);
}
