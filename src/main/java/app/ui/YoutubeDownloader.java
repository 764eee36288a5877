/*
 * Downloads YouTube audio and video and reads video metadata, using the embedded yt-dlp engine
 * and, for audio, a race of direct routes that starts before the engine is needed. downloadAudio
 * runs raceAudioRoutes up to twice, checks the file's integrity and then falls back to plain
 * yt-dlp requests that cycle through PLAYER_EXTRA_ARGS. Every yt-dlp call goes through
 * executeDownload, which registers a process id in a Canceller so destroyProcesses can kill it
 * from another thread. Shared static state is the engine latch and flags, preferredLanguage, which
 * feeds the audio selectors, and the prefetch maps keyed by video id that prefetchVideo fills and
 * takePrefetched reads. The fallback downloads, fetchVideoInfo's yt-dlp step and resolveStreamUrls
 * call awaitEngine before they build requests.
 */
package app.ui;

import android.content.Context;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.ParallelDownloader;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * YouTube downloads through the embedded yt-dlp engine: audio, video, metadata,
 * direct stream URLs and metadata prefetching.
 */
public abstract class YoutubeDownloader {
	/**
	 * Message thrown by awaitEngine when the engine latch has not opened within 90 seconds.
	 */
	static final String MSG_ENGINE_STARTING = "Video engine is still starting, try again in a moment";
	/**
	 * For a base of "audio_123", the race writes files such as "audio_123.m4a", while the fallback
	 * writes "audio_123_std.m4a".
	 */
	private static final String PART_SUFFIX_STD = "_std";
	/**
	 * Each retry loop makes one attempt per entry, so the array length is the attempt count. A
	 * null entry adds no --extractor-args, so the first attempt uses yt-dlp's default client. The
	 * loops add -4 at index 2.
	 */
	public static final String[] PLAYER_EXTRA_ARGS = {
			null,
			"youtube:player_client=tv,web_safari,mweb",
			"youtube:player_client=android_vr,ios,web",
	};
	public static final Pattern YT_ID = Pattern.compile(
			"(?:v=|/shorts/|/live/|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]{11})");
	/**
	 * Has a count of one, and awaitEngine blocks on it. engineStarted or engineError must be set
	 * before it is counted down, because they are read once it opens.
	 */
	public static final CountDownLatch engineReady = new CountDownLatch(1);

	/**
	 * Read only after engineReady opens. False at that point means startup failed, and engineError
	 * holds the reason shown to the user.
	 */
	public static volatile boolean engineStarted = false;
	public static volatile String engineError = null;
	/**
	 * A language code for the audio selectors. It is used only when it matches [A-Za-z0-9-]{2,16},
	 * so an empty or malformed value means no language preference.
	 */
	public static volatile String preferredLanguage = "";
	/**
	 * Set by updateEngine before it starts the update thread. While it is true, further calls only
	 * report that an update is running.
	 */
	public static volatile boolean updating = false;
	/**
	 * Keyed by the 11-character video id. prefetchVideo always writes this map and prefetchTimes
	 * together, and takePrefetched needs both entries.
	 */
	public static final ConcurrentHashMap<String, FutureTask<JSONObject>> prefetchTasks =
			new ConcurrentHashMap<>();
	public static final ConcurrentHashMap<String, Long> prefetchTimes = new ConcurrentHashMap<>();
	/**
	 * Two hours is 7,200,000 ms, which fits in an int. Entries older than this are neither reused
	 * nor returned.
	 */
	private static final int PREFETCH_TTL_MS = 2 * 60 * 60 * 1000;

	/**
	 * yt-dlp tries the '/'-separated alternatives from left to right. With "de" the chain is: m4a
	 * best audio in German, any best audio in German, then the language-free m4a, mp4a and plain
	 * best-audio fallbacks.
	 */
	public static String audioFormatSelector() {
		String code = preferredLanguage;
		// The pattern allows only letters, digits and hyphens, 2 to 16 of them, so the code cannot
		// add brackets or slashes to the selector.
		if (code != null && !code.isEmpty() && code.matches("[A-Za-z0-9-]{2,16}")) {
			// Still falls through to YouTube's default audio (ba) when the original audio isn't listed.
			return "ba[language=" + code + "][ext=m4a]/ba[language=" + code + "]/"
					+ "ba[ext=m4a]/ba[acodec^=mp4a]/ba";
		}
		return "ba[ext=m4a]/ba[acodec^=mp4a]/ba";
	}

	/**
	 * Blocks for up to 90 seconds. A timeout and a failed start give different messages, so the
	 * caller can tell "try again" from "broken".
	 */
	public static void awaitEngine() throws Exception {
		if (!engineReady.await(90, TimeUnit.SECONDS))
			throw new Exception(MSG_ENGINE_STARTING);
		if (!engineStarted)
			throw new Exception("Video engine failed to start: " + engineError);
	}

	/**
	 * Sets only the options that every request shares. Callers add their own -f and -o, and a null
	 * playerClientArgs leaves yt-dlp on its default client.
	 */
	public static YoutubeDLRequest newDownloadRequest(String url, String playerClientArgs) {
		YoutubeDLRequest req = new YoutubeDLRequest(url);
		req.addOption("--no-warnings");
		req.addOption("--no-playlist");
		req.addOption("--geo-bypass");
		req.addOption("--no-mtime");
		req.addOption("--socket-timeout", "20");
		if (playerClientArgs != null)
			req.addOption("--extractor-args", playerClientArgs);
		return req;
	}

	/**
	 * Iterates over a copy because executeDownload removes ids from the same set in other threads
	 * while this runs. Each kill failure is swallowed so the remaining ids are still tried.
	 */
	public static void destroyProcesses(Canceller canceller) {
		if (canceller == null)
			return;
		for (String pid : new ArrayList<>(canceller.processIds))
			if (pid != null) {
				try {
					YoutubeDL.getInstance().destroyProcessById(pid);
				} catch (Throwable ignored) {
				}
			}
	}

	/** Normalizes a YouTube link (incl. markdown-link syntax) to plain watch URL. */
	public static String toWatchUrl(String raw) {
		// Null becomes an empty string rather than null, so callers can always call string methods
		// on the result.
		if (raw == null)
			return "";
		String s = raw.trim();
		if (s.startsWith("[") && s.contains("](") && s.endsWith(")"))
			s = s.substring(s.indexOf("](") + 2, s.length() - 1).trim();
		String id = extractVideoId(s);
		// When no id is found, the trimmed input is returned unchanged, so links that are not
		// YouTube pass through as they are.
		return id.isEmpty() ? s : "https://www.youtube.com/watch?v=" + id;
	}

	/**
	 * Deletes only names with a dot right after base. For base "audio_1" it removes "audio_1.m4a"
	 * and "audio_1.m4a.part", keeps "audio_1.info.json", and leaves "audio_1_r1.m4a" alone. A
	 * missing directory lists as null and is ignored.
	 */
	public static void deleteDownloads(File dir, String base) {
		File[] all = dir.listFiles();
		if (all == null)
			return;
		for (File f : all) {
			String name = f.getName();
			if (name.startsWith(base + ".") && !name.endsWith(".json"))
				//noinspection ResultOfMethodCallIgnored
				f.delete();
		}
	}

	/** Best human label for a yt-dlp format map (resolution / codec / id). */
	public static String formatLabel(JSONObject f) {
		// The codec is cut at its first dot. For example, width 1920, height 1080, vcodec
		// "avc1.64001F" and format_id "137" give "1920x1080 avc1 itag 137". A dot at index 0 keeps
		// the whole codec string.
		String vcodec = f.optString("vcodec", "");
		int dot = vcodec.indexOf('.');
		return f.optInt("width", 0) + "x" + f.optInt("height", 0)
				+ " " + (dot > 0 ? vcodec.substring(0, dot) : vcodec)
				+ " itag " + f.optString("format_id", "?");
	}

	/** Downloads the audio stream for a URL. */
	public static AudioResult downloadAudio(String url, File dir, boolean fastTransfer,
									 ProgressListener progress, Canceller canceller) throws Exception {
		// A timestamp base shared by both race attempts (the second adds "_r1") and by the
		// fallback (which adds "_std").
		String base = "audio_" + System.currentTimeMillis();

		// Adaptive multi-route race
		HashSet<String> deadRoutes = new HashSet<>();
		// At most two races. After a 403 or damaged audio on the first, the loop runs again; after
		// any other failure, or once the second race ends, control moves on to the yt-dlp fallback
		// below.
		for (int attempt = 0; attempt < 2; attempt++) {
			String routeBase = base + (attempt == 0 ? "" : "_r" + attempt);
			// A one-element array acting as an out-parameter. raceAudioRoutes stores the winning
			// route's name in it and leaves it null if it fails before choosing a winner.
			String[] usedSource = {null};
			try {
				AudioResult raced = raceAudioRoutes(url, dir, routeBase, fastTransfer, progress,
						canceller, deadRoutes, usedSource);
				// Integrity gate
				double expSec = raced.info == null ? 0 : raced.info.optDouble("duration", 0);
				String damage = HeaderUtils.checkAudioIntegrity(raced.file, expSec,
						new TaskHook(canceller, 2));
				// A null damage description means the file passed the check and the race result is
				// used as it is.
				if (damage == null)
					return raced;
				AppLog.addEntry("Audio download got corrupted (" + damage
						+ "), fetching it again from another route…", false);
				deleteDownloads(dir, routeBase);
				if (usedSource[0] != null)
					deadRoutes.add(usedSource[0]);
			} catch (CancelToken.Cancelled cancelled) {
				deleteDownloads(dir, routeBase);
				throw cancelled;
			} catch (Exception e) {
				// A cancellation that surfaced as some other exception is turned back into
				// Cancelled before any cleanup or retry.
				if (canceller.cancelled)
					throw new CancelToken.Cancelled();
				deleteDownloads(dir, routeBase);
				// Only a 403 on the first race, after a winner was chosen, earns a second race.
				// Any other failure, or a 403 on the second race, goes straight to the standard
				// downloader.
				if (attempt == 0 && usedSource[0] != null && HeaderUtils.isHttp403(e)) {
					AppLog.addEntry("YouTube refused the audio link mid-download (HTTP 403), "
							+ "getting a fresh link from another route…", false);
					deadRoutes.add(usedSource[0]);
					continue;
				}
				AppLog.addEntry("Fast audio download didn't finish (" + shortError(e)
						+ "), using the standard downloader", false);
				break;
			}
		}

		// The "_std" suffix keeps findDownloadedFile from picking up files left by the race under
		// the same timestamp base.
		// Only this fallback needs the engine; the race's direct routes do not wait for it.
		awaitEngine();
		String outBase = base + PART_SUFFIX_STD;
		File targetFile = new File(dir, outBase + ".%(ext)s");
		Exception last = null;
		// One attempt per player client. Damaged audio or an exception moves on to the next
		// client, and a missing output file does too, without updating last.
		for (int attemptIdx = 0; attemptIdx < PLAYER_EXTRA_ARGS.length; attemptIdx++) {
			canceller.throwIfCancelled();
			try {
				if (attemptIdx > 0) AppLog.addEntry("Retrying audio with backup YouTube client ("
						+ (attemptIdx + 1) + "/" + PLAYER_EXTRA_ARGS.length + ")…", false);
				YoutubeDLRequest req = newDownloadRequest(url, PLAYER_EXTRA_ARGS[attemptIdx]);
				// The last backup client is forced onto IPv4.
				if (attemptIdx == 2)
					req.addOption("-4");
				String code = preferredLanguage;
				// Prefers best audio of at least 32 kbps, then any best audio, then worst audio,
				// then the worst format of any kind.
				String selector = "ba[abr>=32]/ba/wa/worst";
				if (code != null && !code.isEmpty() && code.matches("[A-Za-z0-9-]{2,16}"))
					selector = "ba[language=" + code + "][abr>=32]/ba[language=" + code
							+ "]/ba[abr>=32]/ba/wa/worst";
				req.addOption("-f", selector);
				// The '+' reverses the abr order, so after language ranking the smaller bitrate
				// sorts first and "ba" selects it.
				req.addOption("-S", "lang,+abr");
				req.addOption("--retries", "4");
				req.addOption("--fragment-retries", "4");
				// yt-dlp writes outBase.info.json. It is read into the result below and then
				// deleted.
				req.addOption("--write-info-json");
				req.addOption("--no-write-playlist-metafiles");
				req.addOption("-o", targetFile.getAbsolutePath());
				applyRateLimit(req, fastTransfer);

				executeDownload(req, "audio", canceller, new ListenerCallback(progress, 3));

				// Returns null when no file over 1000 bytes exists. The loop then continues to the
				// next client and last keeps the previous error.
				File f = findDownloadedFile(dir, outBase);
				if (f != null) {
					// Integrity gate
					String damage = HeaderUtils.checkAudioIntegrity(f, 0,
							new TaskHook(canceller, 2));
					// Damaged audio is retried with the next client, except on the last client,
					// where it is kept and only a warning is logged.
					if (damage != null && attemptIdx < PLAYER_EXTRA_ARGS.length - 1) {
						AppLog.addEntry("Audio from the standard downloader is damaged (" + damage
								+ "), trying the next YouTube client…", false);
						deleteDownloads(dir, outBase);
						last = new Exception("the downloaded audio was damaged");
						continue;
					}
					if (damage != null)
						AppLog.addEntry("Audio may be damaged (" + damage + "); damaged spots will"
								+ " be skipped when the speech is cut", false);
					AudioResult r = new AudioResult();
					r.file = f;
					File infoFile = new File(dir, outBase + ".info.json");
					// Reading the info is best-effort: an unreadable file leaves r.info null, and
					// the file is deleted either way.
					try {
						if (infoFile.exists())
							r.info = new JSONObject(VideoProject.readFile(infoFile));
					} catch (Exception e) {
						AppLog.addEntry("Info JSON unreadable: " + e.getMessage(), true);
					}
					//noinspection ResultOfMethodCallIgnored
					infoFile.delete();
					return r;
				}
			} catch (Exception e) {
				if (canceller.cancelled)
					throw new CancelToken.Cancelled();
				AppLog.addEntry("Audio attempt " + (attemptIdx + 1) + " failed: " + shortError(e), true);
				last = e;
			}
		}
		// If no attempt threw, last is null and friendlyError gives "Video download failed".
		throw new Exception(friendlyError(last));
	}

	/** Downloads the background video for an URL. Returns {videoFile, audioFileOrNull}. */
	public static File[] downloadVideo(String url, File dir, int qualityIndex, boolean fastTransfer,
								TaskHook progress, Canceller canceller) throws Exception {
		awaitEngine();
		// qualityIndex 2 selects 720, 3 selects 480, and any other value selects 1080.
		int height = qualityIndex == 2 ? 720 : qualityIndex == 3 ? 480 : 1080;
		File videoFile = new File(dir, "source_video.mp4");
		File audioFile = new File(dir, "source_audio.m4a");
		// The file names are fixed, so a second call on the same directory reuses a video over
		// 10,000 bytes. The audio is reused only if it is over 1,000 bytes, otherwise that slot is
		// null.
		if (videoFile.exists() && videoFile.length() > 10000)
			return new File[]{videoFile, audioFile.exists() && audioFile.length() > 1000 ? audioFile : null};
		Exception last = null;
		for (int attempt = 0; attempt < PLAYER_EXTRA_ARGS.length; attempt++) {
			canceller.throwIfCancelled();
			try {
				YoutubeDLRequest videoRequest = newDownloadRequest(url, PLAYER_EXTRA_ARGS[attempt]);
				// The last backup client is forced onto IPv4.
				if (attempt == 2)
					videoRequest.addOption("-4");
				videoRequest.addOption("-f", videoFormatSelector(height));
				videoRequest.addOption("--retries", "4");
				videoRequest.addOption("--fragment-retries", "4");
				videoRequest.addOption("-o", videoFile.getAbsolutePath());
				applyRateLimit(videoRequest, fastTransfer);
				executeDownload(videoRequest, "video", canceller, new VideoProgressCallback(progress, 0));
	
				// A missing or tiny video moves on to the next client without recording an error,
				// so last may stay null.
				if (!videoFile.exists() || videoFile.length() < 10000)
					continue;
	
				// The separate audio download is best-effort. Its failure still returns the video,
				// with a null audio slot unless an earlier audio file is already large enough.
				try {
					YoutubeDLRequest audioRequest = newDownloadRequest(url, PLAYER_EXTRA_ARGS[attempt]);
					audioRequest.addOption("-f", audioFormatSelector());
					audioRequest.addOption("-o", audioFile.getAbsolutePath());
					applyRateLimit(audioRequest, fastTransfer);
					executeDownload(audioRequest, "vaudio", canceller, new VideoProgressCallback(progress, 1));
				} catch (Exception e) {
					if (canceller.cancelled)
						throw new CancelToken.Cancelled();
					AppLog.addEntry("Separate audio download failed, using the video's own audio: "
							+ shortError(e), true);
				}
				return new File[]{videoFile, audioFile.exists() && audioFile.length() > 1000 ? audioFile : null};
			} catch (CancelToken.Cancelled cancelled) {
				throw cancelled;
			} catch (Exception e) {
				last = e;
				if (canceller.cancelled)
					throw new CancelToken.Cancelled();
				AppLog.addEntry("Video attempt " + (attempt + 1) + " failed: " + shortError(last), true);
			}
		}
		throw new Exception(friendlyError(last));
	}

	/**
	 * Executes a yt-dlp request under a unique process ID that is registered in the
	 * canceller's process set while it runs. A "Process ID already exists" failure is
	 * retried once with a fresh ID.
	 */
	public static YoutubeDLResponse executeDownload(YoutubeDLRequest request, String kind,
			Canceller canceller, DownloadCallback output) throws Exception {
		// A null canceller means the process is not registered, so nothing can kill it from
		// outside.
		Set<String> live = canceller == null ? null : canceller.processIds;
		// Runs at most twice: attempt 0, then one retry only when the message says the process id
		// already exists. Any failure on attempt 1 is rethrown.
		for (int attempt = 0; ; attempt++) {
			// The id is kind, a global counter and the low 24 bits of nanoTime in base 36 (at most
			// five characters), for example "audio-7-1a2b3".
			String pid = kind + '-' + ProcessIds.counter.incrementAndGet()
					+ '-' + Long.toString(System.nanoTime() & 0xFFFFFF, 36);
			// Registered before execute starts, so destroyProcesses running in another thread can
			// reach the process while it runs.
			if (live != null)
				live.add(pid);
			try {
				if (canceller != null && canceller.cancelled)
					throw new CancelToken.Cancelled();
				return YoutubeDL.getInstance().execute(request, pid, output);
			} catch (Exception e) {
				// Retry only the rare ID collision, and only once, below.
				if (attempt != 0 || !String.valueOf(e.getMessage())
						.contains("Process ID already exists"))
					throw e;
			} finally {
				// Runs after success as well: the id is unregistered and its process destroyed,
				// with errors from the kill ignored.
				if (live != null)
					live.remove(pid);
				try {
					YoutubeDL.getInstance().destroyProcessById(pid);
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Launches every route not named in enabledFilter on a shared pool. It collects their results
	 * from a queue, keeps the lowest-cost usable format, and stops waiting by rules that depend on
	 * that format's kind. It then cancels the losers and downloads the winner either by HTTP
	 * ranges (kinds 1 and 3) or as HLS (kinds 2 and 4), extracting the audio when the stream also
	 * holds video. The winning route name goes into winnerRouteOut[0].
	 */
	public static AudioResult raceAudioRoutes(String url, File dir, String base,
			boolean fastTransfer, ProgressListener progress, Canceller canceller,
			HashSet<String> enabledFilter, String[] winnerRouteOut) throws Exception {
		progress.onProgress(null, 0f);
		String videoId = extractVideoId(url);
		long t0 = System.currentTimeMillis();
		LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
		// Kept separate from the caller's canceller, so ending the race kills the route processes
		// without marking the caller's task as cancelled.
		Canceller raceCancel = new Canceller();
		// At most eight routes are launched (one, four and three), so ten threads let all of them
		// start at once.
		ExecutorService pool = Executors.newFixedThreadPool(10, new NamedThreadFactory(2));
		ArrayList<String> routesLaunched = new ArrayList<>();
		try {
			// This route reads the requested URL itself, so it also runs when no video id was found.
			if (!enabledFilter.contains("list read earlier")) {
				routesLaunched.add("list read earlier");
				pool.submit(new TaskRunnable(url, raceCancel, queue, 0));
			}
			if (!videoId.isEmpty()) {
				// name, IPv4-only flag, visitor-id flag
				Object[][] vrRoutes = {
						{"direct visionOS", false, false},
						{"direct visionOS IPv4", true, false},
						{"direct visionOS + visitor id", false, true},
						{"direct visionOS + visitor id IPv4", true, true},
				};
				for (Object[] route : vrRoutes) {
					String name = (String) route[0];
					if (enabledFilter.contains(name))
						continue;
					routesLaunched.add(name);
					pool.submit(new DirectRouteTask((boolean) route[1], queue, name,
							videoId, (boolean) route[2]));
				}
			}
			// Each row holds a name, the extractor args (null for yt-dlp's default) and a string
			// flag passed on to YtDlpRouteTask.
			String[][] ytDlpRoutes = new String[][]{
					{"yt-dlp default", null, "0"},
					{"yt-dlp default IPv4", null, "1"},
					{"yt-dlp android_vr/ios/tv IPv4", "youtube:player_client=android_vr,ios,tv", "1"},
			};
			for (String[] route : ytDlpRoutes) {
				if (enabledFilter.contains(route[0]))
					continue;
				routesLaunched.add(route[0]);
				pool.submit(new YtDlpRouteTask(queue, route, url, raceCancel, 1));
			}
			ArrayList<String> routeFailures = new ArrayList<>();
			ClientFactory.defaultClient();
			FormatChoice winner = null;
			JSONObject winnerInfo = null;
			String winnerRoute = null;
			boolean winnerFullInfo = false;
			int receivedCount = 0;
			// A hard cap 40 seconds after the start, whatever the leading format's kind.
			long deadline = t0 + 40000;
			while (receivedCount < routesLaunched.size()) {
				canceller.throwIfCancelled();
				long now = System.currentTimeMillis();
				// Kind 0 means no leader yet. As the log text below shows, 1 is direct audio-only,
				// 2 is HLS audio-only, 3 is direct video+audio and 4 is HLS video+audio.
				int winnerKind = winner == null ? 0 : winner.kind;
				boolean unverified = winner != null && !winner.verified;
				long elapsed = now - t0;
				int launched = routesLaunched.size();
				// How long to keep waiting depends on the kind of stream that leads so far.
				boolean keepWaiting;
				// With no leader, the loop waits for every route. An unverified leader allows up
				// to 15 s, a verified kind 1 stops at once, kind 2 allows up to 15 s and kinds 3
				// and 4 up to 40 s. For example, a verified kind-2 leader at 9 s keeps waiting for
				// a kind-1 route until 15 s.
				if (winnerKind != 0 && unverified)
					keepWaiting = receivedCount < launched && elapsed < 15000;
				else if (winnerKind == 0)
					keepWaiting = receivedCount < launched;
				else
					keepWaiting = winnerKind != 1 && receivedCount < launched
							&& (winnerKind == 2 ? elapsed < 15000 : elapsed < 40000);
				if (!keepWaiting)
					break;
				long remaining = deadline - now;
				if (remaining <= 0) {
					routeFailures.add("stopped waiting after 40 s");
					break;
				}
				// Polls in slices of at most 500 ms, so cancellation and the waiting rules are
				// checked again even when no route reports.
				Object polled = queue.poll(Math.min(remaining, 500), TimeUnit.MILLISECONDS);
				if (polled == null)
					continue;
				// Failures and results both count, so the loop ends once every launched route has
				// answered in some way.
				receivedCount++;
				if (polled instanceof Exception) {
					routeFailures.add(((Exception) polled).getMessage());
					continue;
				}
				RouteResult entry = (RouteResult) polled;
				FormatChoice sel = FormatUtil.selectBestFormat(entry.info);
				if (sel == null) {
					routeFailures.add(entry.route + ": no stream with audio");
					continue;
				}
				// Only the direct-link kinds are probed here, because HLS URLs are not checked
				// this way.
				if ((sel.kind == 1 || sel.kind == 3)
						&& !FormatUtil.isFormatAccessible((JSONObject) sel.format)) {
					// The chosen direct link was refused (403): try this route's next candidate.
					FormatChoice fallback = FormatUtil.selectFormatExcluding(entry.info,
							(JSONObject) sel.format);
					// The fallback inherits the verified flag of the refused format, so the
					// waiting rules treat the route the same way.
					if (fallback != null)
						fallback.verified = sel.verified;
					routeFailures.add(entry.route + ": format " + ((JSONObject) sel.format).optString("format_id")
							+ " refused (403)");
					if (fallback == null)
						continue;
					// If the fallback is refused too, the route is dropped, and its first refusal
					// stays in routeFailures.
					if ((fallback.kind == 1 || fallback.kind == 3)
							&& !FormatUtil.isFormatAccessible((JSONObject) fallback.format))
						continue;
					sel = fallback;
				}
				// Lower cost takes the lead. On a tie, a route with full info displaces a leader
				// without it, because the HLS branch can reuse full info through yt-dlp.
				if (winner == null || sel.cost() < winner.cost()
						|| (sel.cost() == winner.cost() && entry.fullInfo && !winnerFullInfo)) {
					if (winner != null && winner.kind != sel.kind)
						// Log when a route with another kind of stream takes the lead.
						AppLog.addEntry("Audio: " + entry.route + " has "
								+ (sel.kind == 1 ? "audio only"
										: sel.kind == 2 ? "audio only (HLS)" : "video+audio only")
								+ " (better than "
								+ (winner.kind == 1 ? "audio only"
										: winner.kind == 2 ? "audio only (HLS)" : "video+audio only")
								+ " from " + winnerRoute + ")", false);
					winner = sel;
					winnerInfo = entry.info;
					winnerRoute = entry.route;
					winnerFullInfo = entry.fullInfo;
				}
			}

			if (winner == null) {
				throw new Exception("every route to the video failed — "
						+ String.join(" | ", routeFailures));
			}
			double tWin = (System.currentTimeMillis() - t0) / 1000.0;
			if (!routeFailures.isEmpty())
				AppLog.addEntry("Audio routes that lost: "
						+ String.join(" | ", routeFailures), false);
			// Winner found: stop the remaining routes before downloading.
			raceCancel.cancelled = true;
			destroyProcesses(raceCancel);
			pool.shutdownNow();
			winnerRouteOut[0] = winnerRoute;
			JSONObject picked = (JSONObject) winner.format;
			AppLog.addEntry(String.format(Locale.US, "YouTube links: %.1f s via %s"
					+ " (all routes tried at once)", tWin, winnerRoute), false);
			long tRead0 = System.currentTimeMillis();
			String pickDesc = winner.kind == 1 ? "audio only"
					: winner.kind == 2 ? "audio only, HLS"
					: winner.kind == 3
							? "no audio-only stream: smallest video+audio, audio kept"
							: "no audio-only stream: smallest HLS video+audio, audio kept";
			AppLog.addEntry(String.format(Locale.US,
					"Audio: format %s (%s, %s, ~%.0f kbps)%s",
					picked.optString("format_id"), picked.optString("ext"), pickDesc,
					FormatUtil.estimateBitrate(picked),
					fastTransfer ? ", no speed cap" : ", capped at 3 MB/s"), false);
			File target;
			long gotBytes;
			if (winner.kind == 1 || winner.kind == 3) {
				boolean muxed = winner.kind == 3;
				// For example, base "audio_1" with ext "webm" gives "audio_1.webm" for kind 1 and
				// "audio_1.muxed.webm" for kind 3. A missing ext defaults to "m4a".
				target = new File(dir, base + (muxed ? ".muxed." : ".") + picked.optString("ext", "m4a"));
				HttpClient http = ClientFactory.forUrl(picked.getString("url"));
				String streamUrl = picked.getString("url");
				JSONObject streamHeaders = picked.optJSONObject("http_headers");
				long total = picked.optLong("filesize", 0);
				RangeProgressListener listener = new RangeProgressListener(progress, muxed);
				// Without a known size, ask the server for it with a one-byte range request.
				if (total <= 0) {
					RequestBuilder probe = new RequestBuilder();
					probe.url(streamUrl);
					probe.header("Range", "bytes=0-0");
					HeaderUtils.applyHeaders(probe, streamHeaders);
					try (HttpResponse probeResponse = http.newCall(probe.build()).execute()) {
						int code = probeResponse.code;
						String contentRange = probeResponse.headers.get("Content-Range");
						if (contentRange == null)
							contentRange = "";
						int slash = contentRange.lastIndexOf('/');
						if (code == 206 && slash > 0)
							total = Long.parseLong(contentRange.substring(slash + 1).trim());
						else if (code == 403 || code == 410)
							throw new ParallelDownloader.HttpStatus(code);
						else
							throw new Exception("server did not accept ranges (HTTP " + code + ")");
					}
				}
				// The range end is inclusive, so 0 to total-1 covers the whole stream.
				HeaderUtils.downloadRanges(http, streamUrl, streamHeaders,
						0, total - 1, target, fastTransfer,
						canceller, listener);
				// Measured before extraction, so the log below can compare the downloaded size
				// with the size of the speech file.
				gotBytes = target.length();
				// extractAudioTrack deletes the muxed download, so only the .m4a remains.
				if (muxed) {
					File extracted = new File(dir, base + ".m4a");
					extractAudioTrack(target, extracted, canceller);
					target = extracted;
				}
			} else {
				// HLS stream; kind 4 also carries video, so its audio track is extracted afterwards
				boolean muxed = winner.kind == 4;
				// The progress scale passed to HlsProgressCallback: 0.95 when an extraction step
				// follows, 1 otherwise.
				final float slice = muxed ? 0.95f : 1f;
				File parallelFile = null;
				// Only a route that returned full info can be reloaded with --load-info-json. The
				// info is written to a temporary file that the finally block deletes.
				if (winnerFullInfo) {
					File hintFile = new File(dir, base + ".race.info.json");
					VideoProject.writeFile(hintFile, winnerInfo.toString());
					try {
						// The URL list is empty because the input comes entirely from the loaded
						// info JSON.
						YoutubeDLRequest r = new YoutubeDLRequest(Collections.emptyList());
						r.addOption("--load-info-json", hintFile.getAbsolutePath());
						r.addOption("--no-warnings");
						r.addOption("-f", picked.optString("format_id"));
						r.addOption("--concurrent-fragments", fastTransfer ? "16" : "6");
						r.addOption("--fragment-retries", "4");
						r.addOption("-o", new File(dir, base
								+ (muxed ? ".muxed" : "") + ".%(ext)s").getAbsolutePath());
						executeDownload(r, "audio", canceller, new HlsProgressCallback(progress, slice));
						parallelFile = findDownloadedFile(dir, base
								+ (muxed ? ".muxed" : ""));
					} catch (CancelToken.Cancelled cancelled) {
						throw cancelled;
					} catch (Exception e) {
						AppLog.addEntry("Parallel HLS download failed (" + shortError(e)
								+ "), reading it directly", true);
					} finally {
						//noinspection ResultOfMethodCallIgnored
						hintFile.delete();
					}
				}
				// If the parallel HLS download fails or is skipped, ffmpeg reads the stream URL
				// and copies its first audio track. The result is already audio-only, so
				// extraction is skipped.
				if (parallelFile == null) {
					target = new File(dir, base + ".m4a");
					String source = picked.getString("url");
					SharedUtils.runFfmpeg(new String[]{
							"-y", "-hide_banner",
							"-i", source,
							"-map", "0:a:0", "-vn", "-c:a", "copy",
							target.getAbsolutePath()
					}, 0, null, canceller);
					muxed = false;
				} else {
					target = parallelFile;
				}
				gotBytes = target.length();
				if (muxed) {
					File extracted = new File(dir, base + ".m4a");
					extractAudioTrack(target, extracted, canceller);
					target = extracted;
				}
			}
			double tRead = (System.currentTimeMillis() - tRead0) / 1000.0;
			double gotMb = gotBytes / 1048576.0;
			AppLog.addEntry(String.format(Locale.US,
					"Audio: %.1f MB in %.1f s (%.1f MB/s)%s",
					gotMb, tRead, gotMb / Math.max(0.1, tRead),
					target.length() != gotBytes ? String.format(Locale.US,
							", speech file %.1f MB", target.length() / 1048576.0) : ""), false);
			AudioResult result = new AudioResult();
			result.file = target;
			result.info = winnerInfo;
			result.readSec = tWin;
			result.elapsedSec = tRead;
			return result;
		} finally {
			raceCancel.cancelled = true;
			destroyProcesses(raceCancel);
			pool.shutdownNow();
		}
	}

	/** Fetches title + duration + thumbnail for a video link. */
	public static VideoInfo fetchVideoInfo(String url) throws Exception {
		// A link without an id is rejected before any network call.
		String videoId = extractVideoId(url);
		if (videoId.isEmpty())
			throw new Exception("That's not a supported video link");
		VideoInfo out = new VideoInfo();
		// The thumbnail URL is built from the id alone and is not fetched or checked.
		out.thumbnailUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
		// InnerTube metadata
		HttpClient metaHttp = ClientFactory.defaultClient();
		try {
			// Built by concatenation without escaping, which works because YT_ID only admits
			// letters, digits, '_' and '-'.
			String body = "{\"videoId\":\"" + videoId + "\",\"context\":{\"client\":{\"clientName\":\"WEB\","
					+ "\"clientVersion\":\"2.20250214.01.00\",\"hl\":\"en\"}}}";
			RequestBuilder request = new RequestBuilder();
			request.url("https://www.youtube.com/youtubei/v1/player?prettyPrint=false");
			request.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
			request.method("POST", HeaderUtils.createBody(body,
					ContentTypes.parse("application/json")));
			try (HttpResponse response = metaHttp.newCall(
					request.build()).execute()) {
				HttpBody responseBody = response.body;
				if (response.isSuccessful() && responseBody != null) {
					JSONObject details = new JSONObject(responseBody.string()).optJSONObject("videoDetails");
					if (details != null) {
						if (isUsableTitle(details.optString("title")))
							out.title = details.optString("title").trim();
						try {
							// lengthSeconds arrives as a string, and a value that does not parse
							// leaves durationSec at 0.
							out.durationSec = Integer.parseInt(details.optString("lengthSeconds", "0"));
						} catch (Exception ignored) {
						}
					}
				}
			}
		} catch (Exception ignored) {
		}

		// oEmbed supplies only a title. It is queried just when the player request gave none that
		// is usable.
		if (!isUsableTitle(out.title)) {
			try {
				RequestBuilder request = new RequestBuilder();
				request.url("https://www.youtube.com/oembed?format=json&url=https://www.youtube.com/watch?v="
						+ videoId);
				try (HttpResponse response = metaHttp.newCall(
						request.build()).execute()) {
					if (response.isSuccessful() && response.body != null) {
						String title = new JSONObject(response.body.string()).optString("title", "");
						if (isUsableTitle(title))
							out.title = title.trim();
					}
				}
			} catch (Exception ignored) {
			}
		}
		// yt-dlp runs only if the duration is still unknown. It tries each player client,
		// overwrites the title only if it is still unusable, and stops at the first positive
		// duration.
		if (out.durationSec <= 0) {
			awaitEngine();
			Exception last = null;
			for (String extra : PLAYER_EXTRA_ARGS) {
				try {
					YoutubeDLRequest r = newDownloadRequest(url, extra);
					r.addOption("--dump-json");
					r.addOption("--skip-download");
					// A null canceller means this process is not registered, so cancelling a task
					// cannot stop it.
					YoutubeDLResponse resp = executeDownload(r, "info", null, new DownloadCallback(1));
					JSONObject json = new JSONObject(resp.getOut());
					if (!isUsableTitle(out.title))
						out.title = json.optString("title", null);
					out.durationSec = json.optInt("duration", 0);
					if (out.durationSec > 0)
						break;
				} catch (Exception e) {
					last = e;
				}
			}
			// Fails only when no client produced a duration. If the attempts succeeded but
			// reported 0, last is null and a generic message results.
			if (out.durationSec <= 0)
				throw new Exception(friendlyError(last));
		}
		if (!isUsableTitle(out.title))
			out.title = "Video (" + videoId + ")";
		return out;
	}

	/** Finds the file yt-dlp produced for a base name (ignoring .part/.info.json). */
	public static File findDownloadedFile(File dir, String base) {
		// Returns the first match in listFiles order, which is unspecified. A null listing, such
		// as a missing directory, returns null.
		File[] all = dir.listFiles();
		if (all == null)
			return null;
		for (File f : all) {
			String name = f.getName();
			if (name.startsWith(base + ".")) {
				// The tail is everything after "base.". For base "a", "a.m4a" (over 1000 bytes) is
				// accepted, while "a.m4a.part", "a.info.json" and "a.muxed.mp4" are skipped.
				String tail = name.substring(base.length() + 1);
				if (tail.contains(".") || tail.contains("muxed") || tail.equals("part") || tail.equals("ytdl") || tail.equals("json") || tail.equals("dl"))
					continue;
				if (f.length() > 1000)
					return f;
			}
		}
		return null;
	}

	/** Maps raw yt-dlp error output to a short, understandable message. */
	public static String friendlyError(Exception e) {
		// Checks run in order on the lowercased message, and the first match wins. For example,
		// "Video unavailable: network error" maps to the unavailable text, not the network one.
		String raw = e == null ? "" : String.valueOf(e.getMessage());
		String m = raw.toLowerCase();
		if (m.contains("sign in to confirm") || m.contains("not a bot"))
			return "The video site is asking for a bot check on this network. Switch Wi-Fi/mobile data, or tap Settings → Update video engine, then retry.";
		if (m.contains("private video"))
			return "This video is private.";
		if (m.contains("age-restricted") || m.contains("confirm your age") || m.contains("inappropriate for some users"))
			return "This video is age-restricted and can't be downloaded without login.";
		if (m.contains("live event") || m.contains("is live") || m.contains("premieres in"))
			return "This is a live stream or premiere that hasn't finished. Try again after it ends.";
		if (m.contains("unknownhost") || m.contains("unable to resolve host") || m.contains("no address associated"))
			return "No internet connection. Check Wi-Fi / mobile data and retry.";
		if (m.contains("unavailable"))
			return "This video is unavailable in your region or was removed.";
		if (m.contains("unable to download") || m.contains("timed out") || m.contains("network"))
			return "Network problem while reading the video. Check your internet and retry.";
		if (m.contains("requested format"))
			return "No downloadable format found. Try Settings → Update video engine.";
		// Unmatched messages are cut to 220 characters, and a null exception gives the plain
		// "Video download failed".
		return raw.isEmpty() ? "Video download failed" : "Video download: " + (raw.length() > 220 ? raw.substring(0, 220) : raw);
	}

	/** Copies the first audio track into its own file and deletes the input. */
	public static void extractAudioTrack(File in, File out, Canceller canceller) throws Exception {
		try {
			// Stream copy without re-encoding. The output must exist and be at least 1024 bytes,
			// otherwise the stream is treated as having no audio.
			SharedUtils.runFfmpeg(new String[]{
					"-y", "-hide_banner", "-i", in.getAbsolutePath(),
					"-map", "0:a:0", "-vn", "-sn", "-c:a", "copy",
					out.getAbsolutePath()
			}, 0, null, canceller);
			if (!out.exists() || out.length() < 1024)
				throw new Exception("no audio track in the stream");
		} finally {
			//noinspection ResultOfMethodCallIgnored
			in.delete();
		}
	}

	/** Picks direct video/audio URLs, a preview URL and a label for a target height. */
	public static String[] pickFormats(int targetHeight, JSONObject info) {
		// A null filter means no stream above 1080p can be chosen.
		return pickFormatsWithFilter(info, targetHeight, null);
	}

	/**
	 * Returns {videoUrl, audioUrl, previewUrl, label}, with nullable slots, or null when info has
	 * no usable formats.
	 */
	public static String[] pickFormatsWithFilter(JSONObject info, int targetHeight, FormatPredicate filter) {
		if (info == null)
			return null;
		JSONArray formats = info.optJSONArray("formats");
		if (formats == null)
			return null;
		String code = preferredLanguage;
		String langKey = FormatFilter.pickLanguage(info, code);
		boolean hasDubbed = FormatFilter.hasLanguage(info, langKey);
		JSONObject bestVideo = null, bestAudio = null, bestCombined = null;
		int bestVideoScore = -1, bestCombinedHeight = -1, bestAudioScore = -1;
		JSONObject previewVideo = null;
		int previewDist = Integer.MAX_VALUE;

		for (int i = 0; i < formats.length(); i++) {
			JSONObject f = formats.optJSONObject(i);
			if (f == null)
				continue;
			String url = f.optString("url", "");
			String proto = f.optString("protocol", "https");
			// Only plain http(s) URLs qualify, so streams whose protocol is anything else, such as
			// HLS, are skipped.
			if (!url.startsWith("http") || (!proto.equals("https") && !proto.equals("http")))
				continue;
			String vc = f.optString("vcodec", "none");
			String ac = f.optString("acodec", "none");
			int h = f.optInt("height", 0);
			boolean hasVideo = !"none".equals(vc) && !vc.isEmpty();
			boolean hasAudio = !"none".equals(ac) && !ac.isEmpty();

			// Streams that carry video above the target height are dropped. Audio-only streams
			// have no height and pass.
			if (hasVideo && h > targetHeight)
				continue;
			if (hasVideo && h > 1080) {
				// Above 1080p only video-only mp4/webm streams the filter accepts are used.
				String ext = f.optString("ext");
				if (hasAudio || filter == null)
					continue;
				if (!"mp4".equals(ext) && !"webm".equals(ext))
					continue;
				if (!filter.accepts(HeaderUtils.codecFamily(vc), h, f.optDouble("fps", 30)))
					continue;
			}
			if (hasVideo && !hasAudio) {
				double fps = f.optDouble("fps", 30);
				boolean vp9 = vc.startsWith("vp09") || vc.startsWith("vp9");
				boolean avc = vc.startsWith("avc1");
				// Height dominates because 100 per pixel row outweighs the 85 maximum bonus. A
				// 1080p avc1 30 fps mp4 scores 108085, and a 1080p vp9 60 fps webm scores 108020.
				int score = h * 100
						+ (avc ? 50 : vp9 ? 20 : 0)
						+ (fps <= 31 ? 30 : 0)
						+ ("mp4".equals(f.optString("ext")) ? 5 : 0);
				if (score > bestVideoScore) {
					bestVideoScore = score;
					bestVideo = f;
				}
				// The preview is the avc1 mp4 between 240 and 480 lines closest to 360, with a
				// penalty of 5 above 31 fps. For example, 360p60 scores 5 and 480p30 scores 1200,
				// and on ties the first stream is kept.
				if (avc && "mp4".equals(f.optString("ext")) && h >= 240 && h <= 480) {
					int preferred = 360, dropPenalty = (fps <= 31 ? 0 : 5);
					int dist = Math.abs(h - preferred) * 10 + dropPenalty;
					if (dist < previewDist) {
						previewDist = dist;
						previewVideo = f;
					}
				}
			} else if (hasAudio && !hasVideo) {
				if (!FormatFilter.matchesLanguage(langKey, f, hasDubbed))
					continue;
				String note = f.optString("format_note", "").toLowerCase(Locale.US);
				// Tracks whose note mentions "drc" are never chosen.
				if (note.contains("drc"))
					continue;
				double abr = f.optDouble("abr", 0);
				// The m4a bonus of 1000 outweighs any bitrate, so an m4a at 48 kbps (1048) beats
				// an opus track at 160 kbps (160).
				int score = (int) abr + ("m4a".equals(f.optString("ext")) ? 1000 : 0);
				if (score > bestAudioScore) {
					bestAudioScore = score;
					bestAudio = f;
				}
			} else if (hasVideo && h > bestCombinedHeight) {
				bestCombinedHeight = h;
				bestCombined = f;
			}
		}
		// Prefer separate video + audio streams.
		if (bestVideo != null && bestAudio != null && bestVideo.optInt("height", 0) >= Math.min(targetHeight, 480)) {
			String videoUrl = bestVideo.optString("url");
			String audioUrl = bestAudio.optString("url");
			String preview = previewVideo != null && previewVideo != bestVideo ? previewVideo.optString("url") : null;
			return new String[]{videoUrl, audioUrl, preview, formatLabel(bestVideo)};
		}
		if (bestCombined != null)
			return new String[]{bestCombined.optString("url"), null, null, formatLabel(bestCombined)};
		// A low-resolution separate pair is the last resort before null.
		if (bestVideo != null && bestAudio != null)
			return new String[]{bestVideo.optString("url"), bestAudio.optString("url"), null, formatLabel(bestVideo)};
		return null;
	}

	/** Starts a background metadata fetch for this URL unless a recent one exists. */
	public static void prefetchVideo(String url) {
		String id = extractVideoId(url);
		if (id.isEmpty()) return;
		Long at = prefetchTimes.get(id);
		// A running or finished task started within the TTL is kept. A missing or expired entry is
		// replaced by a new task.
		if (prefetchTasks.containsKey(id) && at != null
				&& System.currentTimeMillis() - at < PREFETCH_TTL_MS) return;
		FutureTask<JSONObject> task = new FutureTask<>(new PrefetchCallable(url));
		prefetchTasks.put(id, task);
		prefetchTimes.put(id, System.currentTimeMillis());
		// A daemon thread does not keep the JVM alive, and its result is collected only through
		// takePrefetched.
		Thread thread = new Thread(task, "yt-prefetch");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns the prefetched result for this URL, waiting if the prefetch is
	 * still running. Null means "no usable prefetch": the caller fetches
	 * synchronously.
	 */
	public static JSONObject takePrefetched(String url, Canceller canceller)
			throws CancelToken.Cancelled {
		String id = extractVideoId(url);
		FutureTask<JSONObject> task = id.isEmpty() ? null : prefetchTasks.get(id);
		Long at = id.isEmpty() ? null : prefetchTimes.get(id);
		// Stale entries return null here but stay in the maps until prefetchVideo replaces them.
		if (task == null || at == null
				|| System.currentTimeMillis() - at > PREFETCH_TTL_MS)
			return null;
		try {
			// Waits in 500 ms slices so the canceller is checked. A failed task is removed so the
			// next prefetchVideo starts a new one.
			while (true) {
				canceller.throwIfCancelled();
				try {
					return task.get(500, TimeUnit.MILLISECONDS);
				} catch (TimeoutException ignored) {
				}
			}
		} catch (CancelToken.Cancelled cancelled) {
			throw cancelled;
		} catch (Exception e) {
			prefetchTasks.remove(id);
			return null;
		}
	}

	/** Resolves direct stream URLs (video, audio) through yt-dlp. */
	public static String[] resolveStreamUrls(String url, int height, Canceller canceller) {
		// For a height of 720, the trailing "/b[height<=720]/b" is removed from the video chain.
		// The result is "(video chain)+(audio chain)/b[height<=720]/b", which prefers a separate
		// pair and otherwise a combined stream.
		String selector = "(" + videoFormatSelector(height).replace("/b[height<=" + height + "]/b", "")
				+ ")+(" + audioFormatSelector() + ")/b[height<=" + height + "]/b";
		for (int attempt = 0; attempt < PLAYER_EXTRA_ARGS.length; attempt++) {
			if (canceller.cancelled) return null;
			try {
				awaitEngine();
				String base = PLAYER_EXTRA_ARGS[attempt];
				// The ';' adds player_skip=hls to the client's extractor args, and with no client
				// args only the skip is sent.
				String clients = base == null ? "youtube:player_skip=hls" : base + ";player_skip=hls";
				YoutubeDLRequest r = newDownloadRequest(url, clients);
				r.addOption("-f", selector);
				// -g prints one URL per selected format, video first, then audio. A combined
				// format prints one line, so the audio slot is null.
				r.addOption("-g");
				YoutubeDLResponse resp = executeDownload(r, "resolve", canceller, new DownloadCallback(1));
				String out = (resp.getOut() == null ? "" : resp.getOut().trim());
				String[] urls = out.split("\n");
				if (urls.length >= 1 && urls[0].trim().startsWith("http"))
					return new String[]{
							urls[0].trim(),
							(urls.length >= 2 && urls[1].trim().startsWith("http") ? urls[1].trim() : null)
					};
			} catch (Exception e) {
				if (canceller.cancelled) return null;
				AppLog.addEntry("Stream URL attempt " + (attempt + 1) + " failed: " + shortError(e), true);
			}
		}
		return null;
	}

	public static String shortError(Throwable e) {
		// A null message becomes the text "null". Anything before "ERROR:" is dropped and the
		// result is cut to 200 characters.
		String m = String.valueOf(e.getMessage());
		int errorAt = m.indexOf("ERROR:");
		if (errorAt >= 0)
			m = m.substring(errorAt);
		return m.length() > 200 ? m.substring(0, 200) : m;
	}

	/** Applies the capped/full-speed download profile to a yt-dlp request. */
	public static void applyRateLimit(YoutubeDLRequest req, boolean fastTransfer) {
		// The fast profile uses 16 fragments in 10 MB chunks with no limit. The capped profile
		// uses 3 MB/s, 4 fragments and 2 MB chunks.
		if (fastTransfer) {
			req.addOption("--concurrent-fragments", "16");
			req.addOption("--http-chunk-size", "10M");
		} else {
			req.addOption("--limit-rate", "3M");
			req.addOption("--concurrent-fragments", "4");
			req.addOption("--http-chunk-size", "2M");
		}
	}

	/** Starts a background update of the video engine unless one is already running. */
	public static void updateEngine(Context context, ChipSelectionHandler host) {
		// The update task receives the application context rather than the one passed in.
		Context app = context.getApplicationContext();
		if (updating) {
			if (host != null) {
				MainActivity activity = host.activity;
				activity.tvYtEngineSub.setText("Update already running");
				activity.showToast("Update already running");
			}
			return;
		}
		updating = true;
		new Thread(new MainUiTask(16, app, host), "yt-update").start();
	}

	public static boolean isUsableTitle(String t) {
		// Rejects null, blank, and the bare site-name placeholders, ignoring case and surrounding
		// whitespace.
		return t != null && !t.trim().isEmpty() && !t.trim().equalsIgnoreCase("YouTube") && !t.trim().equalsIgnoreCase("- YouTube");
	}

	/** Builds the yt-dlp video format selector for a target height. */
	public static String videoFormatSelector(int height) {
		// For a height of 480, the chain is: avc1 video-only, then mp4 video-only, then any
		// video-only at most 480, then the best combined stream at most 480, then any best stream.
		return "bv*[height<=" + height + "][vcodec^=avc1]"
				+ "/bv*[height<=" + height + "][ext=mp4]"
				+ "/bv*[height<=" + height + "]"
				+ "/b[height<=" + height + "]/b";
	}

	/** Extracts the 11-char YouTube video ID, handling all URL shapes. */
	public static String extractVideoId(String url) {
		if (url == null)
			return "";
		// find() scans the whole string, so extra text around the link does not matter.
		Matcher m = YT_ID.matcher(url);
		return m.find() ? m.group(1) : "";
	}
}
