// Stand-in for FFmpegKit (com.antonkarpenko.ffmpegkit, not served by Maven Central): hands each run
// to the machine's ffmpeg (Debian package ffmpeg) with the same arguments. Android-only hardware
// encoders run as libx264; cancel ends the ffmpeg process.
package com.antonkarpenko.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FFmpegKit {
	static final Map<Long, FFmpegSession> sessions = new ConcurrentHashMap<>();
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ffmpegkit");
		t.setDaemon(true);
		return t;
	});

	private FFmpegKit() {
	}

	/** Runs ffmpeg and returns when it has ended. */
	public static FFmpegSession executeWithArguments(String[] arguments) {
		FFmpegSession session = new FFmpegSession(arguments, null, null, null);
		session.run();
		return session;
	}

	/** Starts ffmpeg on a background thread; the callbacks are called from that thread. */
	public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback complete,
			LogCallback log, StatisticsCallback statistics) {
		FFmpegSession session = new FFmpegSession(arguments, complete, log, statistics);
		pool.execute(session::run);
		return session;
	}

	/** Cancels every running session. */
	public static void cancel() {
		for (FFmpegSession session : sessions.values()) {
			session.cancel();
		}
	}

	public static void cancel(long sessionId) {
		FFmpegSession session = sessions.get(sessionId);
		if (session != null) {
			session.cancel();
		}
	}
}
