// Stand-in for FFmpegKit's statistics: the position ffmpeg has written so far.
package com.antonkarpenko.ffmpegkit;

public final class Statistics {
	private final double time;

	public Statistics(double time) {
		this.time = time;
	}

	/** Output position in milliseconds. */
	public double getTime() {
		return time;
	}
}
