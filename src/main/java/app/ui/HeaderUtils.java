package app.ui;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.MediaRunner;
import com.draronia.shortsmaker.core.ParallelDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class HeaderUtils {
	public abstract void setEnabledFlag(boolean enabled);

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isEmojiEnabled();

	public abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);

	public abstract InputFilter[] wrapInputFilters(InputFilter[] inputFilters);

	/**
	 * Same as {@link #wrapInputFilters}.
	 */
	public final InputFilter[] applyFilters(final InputFilter[] inputFilters) {
		return wrapInputFilters(inputFilters);
	}

	/** Bytes per range request, and how many run at once: full speed, then capped (as yt-dlp's profile in YoutubeDownloader.applyRateLimit). */
	static final long CHUNK_FAST = 10L << 20, CHUNK_CAPPED = 2L << 20;
	static final int PARALLEL_FAST = 16, PARALLEL_CAPPED = 4;
	/** The capped speed, in bytes per second. */
	static final long CAP_BYTES_PER_SEC = 3L << 20;

	/** A request body holding text of the given type. */
	public static RequestBody createBody(String text, ContentType type) {
		return RequestBody.create(text, type == null ? null : type.mediaType);
	}

	/** Sets each name/value pair of headers (a format's http_headers) on the request; null sets none. */
	public static void applyHeaders(RequestBuilder request, JSONObject headers) {
		if (headers == null)
			return;
		for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
			String name = it.next();
			request.header(name, headers.optString(name));
		}
	}

	/** Whether e, or an exception that caused it, is a range download refused with HTTP 403. */
	public static boolean isHttp403(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause())
			if (t instanceof ParallelDownloader.HttpStatus && ((ParallelDownloader.HttpStatus) t).code == 403)
				return true;
		return false;
	}

	/** The codec family of a format's vcodec: "avc1.640028" gives "avc", "vp09.00.40.08" "vp9", "av01.0.08M.08" "av1". */
	public static String codecFamily(String vcodec) {
		String c = vcodec == null ? "" : vcodec.toLowerCase(Locale.US);
		if (c.startsWith("avc"))
			return "avc";
		if (c.startsWith("vp09") || c.startsWith("vp9"))
			return "vp9";
		if (c.startsWith("av01"))
			return "av1";
		if (c.startsWith("hev1") || c.startsWith("hvc1"))
			return "hevc";
		int dot = c.indexOf('.');
		return dot > 0 ? c.substring(0, dot) : c;
	}

	/**
	 * Downloads bytes start to end (inclusive) of url into target, as parallel range requests.
	 * A request that breaks off resumes where it stopped (three tries); 403, 410 and any other
	 * answer but 206 or 200 end the download with ParallelDownloader.HttpStatus. Without fast,
	 * the whole download is held to 3 MB/s. Progress goes to listener, a cancel of what ends it
	 * with CancelToken.Cancelled. Either of the two may be null.
	 */
	public static void downloadRanges(HttpClient http, String url, JSONObject headers, long start, long end,
			File target, boolean fast, Canceller what, ProgressListener listener) throws Exception {
		long total = end - start + 1;
		long chunk = fast ? CHUNK_FAST : CHUNK_CAPPED;
		AtomicLong done = new AtomicLong();
		AtomicBoolean stop = new AtomicBoolean();
		long t0 = System.currentTimeMillis();
		long[] lastReport = {0};
		try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
			out.setLength(Math.max(0, total));
		}
		ArrayList<long[]> ranges = new ArrayList<>();
		for (long from = start; from <= end; from += chunk)
			ranges.add(new long[]{from, Math.min(end, from + chunk - 1)});
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(ranges.size(),
				fast ? PARALLEL_FAST : PARALLEL_CAPPED)), new NamedThreadFactory(3));
		try {
			ArrayList<Future<?>> parts = new ArrayList<>();
			for (long[] range : ranges)
				parts.add(pool.submit(() -> {
					downloadRange(http, url, headers, start, range[0], range[1], target, what, stop, bytes -> {
						long got = done.addAndGet(bytes);
						if (!fast) {
							// Ahead of 3 MB/s: wait until the clock catches up with the bytes.
							long ahead = got * 1000 / CAP_BYTES_PER_SEC - (System.currentTimeMillis() - t0);
							if (ahead > 0)
								Thread.sleep(ahead);
						}
						synchronized (lastReport) {
							long now = System.currentTimeMillis();
							if (listener != null && (now - lastReport[0] >= 200 || got == total)) {
								lastReport[0] = now;
								listener.onProgress(String.format(Locale.US, "%.1f of %.1f MB",
										got / 1048576.0, total / 1048576.0), (float) got / total);
							}
						}
					});
					return null;
				}));
			for (Future<?> part : parts) {
				try {
					part.get();
				} catch (java.util.concurrent.ExecutionException e) {
					// The first failure stops the other requests and is passed on as it was thrown.
					stop.set(true);
					Throwable cause = e.getCause();
					if (what != null && what.cancelled)
						throw new CancelToken.Cancelled();
					if (cause instanceof Exception)
						throw (Exception) cause;
					throw new Exception(cause);
				}
			}
		} finally {
			stop.set(true);
			pool.shutdownNow();
		}
	}

	interface ByteCount {
		void add(long bytes) throws InterruptedException;
	}

	// One range request into its place in target (offset 0 of target is byte base of the stream).
	static void downloadRange(HttpClient http, String url, JSONObject headers, long base, long from, long to,
			File target, Canceller what, AtomicBoolean stop, ByteCount count) throws Exception {
		long pos = from;
		for (int attempt = 0; pos <= to; attempt++) {
			RequestBuilder request = new RequestBuilder();
			request.url(url);
			request.header("Range", "bytes=" + pos + "-" + to);
			applyHeaders(request, headers);
			try (HttpResponse response = http.newCall(request.build()).execute();
					RandomAccessFile out = new RandomAccessFile(target, "rw")) {
				if (response.code != 206 && response.code != 200 || response.body == null)
					throw new ParallelDownloader.HttpStatus(response.code);
				InputStream in = response.body.byteStream();
				// A server that ignores Range sends the whole stream: skip to pos.
				if (response.code == 200)
					for (long skip = pos; skip > 0; ) {
						long n = in.skip(skip);
						if (n <= 0)
							throw new IOException("stream ended before byte " + pos);
						skip -= n;
					}
				out.seek(pos - base);
				byte[] buf = new byte[65536];
				while (pos <= to) {
					if (what != null && what.cancelled)
						throw new CancelToken.Cancelled();
					if (stop.get())
						return;
					int n = in.read(buf, 0, (int) Math.min(buf.length, to - pos + 1));
					if (n < 0)
						throw new IOException("connection closed at byte " + pos);
					out.write(buf, 0, n);
					pos += n;
					count.add(n);
				}
			} catch (IOException e) {
				if (attempt >= 2 || stop.get())
					throw e;
				Thread.sleep(500L * (attempt + 1));
			}
		}
	}

	/**
	 * Decodes the first audio track of audio in full. Returns what is wrong with it (a decoder
	 * error, or an end well before expectedSec when that is above 0), or null when it is sound.
	 */
	public static String checkAudioIntegrity(File audio, double expectedSec, TaskHook hook) {
		File pcm = new File(audio.getPath() + ".check.pcm");
		try {
			// 1 kHz mono 16-bit PCM: 2000 bytes a second. -xerror stops at the first broken packet.
			SharedUtils.runFfmpeg(new String[]{"-y", "-hide_banner", "-v", "error", "-xerror",
					"-i", audio.getAbsolutePath(), "-map", "0:a:0", "-vn", "-ac", "1", "-ar", "1000",
					"-f", "s16le", pcm.getAbsolutePath()}, 0, null, hook.canceller);
			double decodedSec = pcm.length() / 2000.0;
			if (expectedSec > 0 && decodedSec < expectedSec - Math.max(3, expectedSec * 0.03))
				return String.format(Locale.US, "the audio ends at %.0f s of %.0f s", decodedSec, expectedSec);
			return null;
		} catch (MediaRunner.Failed failed) {
			String log = failed.detail.trim();
			return "decoder error: " + (log.isEmpty() ? failed.getMessage() : log.substring(log.lastIndexOf('\n') + 1));
		} finally {
			//noinspection ResultOfMethodCallIgnored
			pcm.delete();
		}
	}

	/** Whether the codec runs on the CPU: the platform says so from API 29, older ones by name. */
	public static boolean isSoftwareCodec(android.media.MediaCodecInfo info) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			return info.isSoftwareOnly();
		String name = info.getName().toLowerCase(Locale.US);
		return name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("omx.ffmpeg.")
				|| name.contains(".sw.") || name.endsWith(".sw");
	}
}
