// Stand-in for FFmpegKit's log entry: one line ffmpeg wrote to its error stream.
package com.antonkarpenko.ffmpegkit;

public final class Log {
	private final String message;

	public Log(String message) {
		this.message = message;
	}
}
