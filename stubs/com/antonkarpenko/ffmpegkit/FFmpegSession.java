// Stand-in for FFmpegKit's session: one run of the machine's ffmpeg, with its log, progress and
// return code.
package com.antonkarpenko.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class FFmpegSession {
	private static final AtomicLong ids = new AtomicLong();
	/** Options only the Android hardware encoders take. */
	private static final List<String> ANDROID_ONLY_OPTIONS = Arrays.asList("-codec_name", "-bitrate_mode", "-ndk_codec");

	private final long sessionId = ids.incrementAndGet();
	private final String[] arguments;
	private final FFmpegSessionCompleteCallback completeCallback;
	private final LogCallback logCallback;
	private final StatisticsCallback statisticsCallback;
	private final StringBuffer logs = new StringBuffer();
	private volatile Process process;
	private volatile boolean cancelled;
	private volatile ReturnCode returnCode;

	FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
		this.arguments = arguments;
		this.completeCallback = complete;
		this.logCallback = log;
		this.statisticsCallback = statistics;
		FFmpegKit.sessions.put(sessionId, this);
	}

	public long getSessionId() {
		return sessionId;
	}

	/** Null while running. */
	public ReturnCode getReturnCode() {
		return returnCode;
	}

	public String getAllLogsAsString() {
		return logs.toString();
	}

	/** The arguments as the machine's ffmpeg takes them. */
	static List<String> commandLine(String[] arguments) {
		// The machine's ffmpeg is started as a separate process found on PATH, with progress sent
		// to stdout, unlike FFmpegKit, which runs ffmpeg inside the app through its native
		// library.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-progress", "pipe:1", "-nostats"));
		for (int i = 0; i < arguments.length; i++) {
			String a = arguments[i];
			// Each Android-only option is dropped together with its value, and any encoder named
			// with _mediacodec runs as libx264, so MediaCodec settings that the real library would
			// hand to the device's hardware encoder never take effect here.
			if (ANDROID_ONLY_OPTIONS.contains(a)) {
				i++;
				continue;
			}
			cmd.add(a.endsWith("_mediacodec") ? "libx264" : a);
		}
		return cmd;
	}

	void run() {
		int rc;
		try {
			if (cancelled) {
				throw new InterruptedException();
			}
			ProcessBuilder pb = new ProcessBuilder(commandLine(arguments));
			String fontConfig = FFmpegKitConfig.fontConfigFile;
			if (fontConfig != null) {
				pb.environment().put("FONTCONFIG_FILE", fontConfig);
			}
			process = pb.start();
			if (cancelled) {
				process.destroy();
			}
			Thread err = new Thread(this::readLog, "ffmpeg-log-" + sessionId);
			err.start();
			readProgress();
			rc = process.waitFor();
			err.join();
		} catch (Exception e) {
			logs.append(e).append('\n');
			rc = cancelled ? ReturnCode.CANCEL : 1;
		}
		// ffmpeg ended by a signal after cancel reports the cancel code, as FFmpegKit does.
		returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : rc);
		FFmpegKit.sessions.remove(sessionId);
		if (completeCallback != null) {
			completeCallback.apply(this);
		}
	}

	private void readLog() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				logs.append(line).append('\n');
				if (logCallback != null) {
					logCallback.apply(new Log(line + "\n"));
				}
			}
		} catch (Exception ignored) {
		}
	}

	// -progress writes key=value lines; out_time_us is the output position in microseconds.
	private void readProgress() throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (statisticsCallback != null && line.startsWith("out_time_us=")) {
					try {
						long us = Long.parseLong(line.substring(12).trim());
						statisticsCallback.apply(new Statistics(us / 1000.0));
					} catch (NumberFormatException ignored) {
						// "N/A" before the first frame
					}
				}
			}
		}
	}

	void cancel() {
		cancelled = true;
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}

}
