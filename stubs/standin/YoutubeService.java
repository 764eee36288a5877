/*
 * Serves an imitation of YouTube's web endpoints over a JDK HttpServer, with one context per host
 * prefix and handle dispatching on the rest of the path. Videos are built lazily by the
 * synchronized video(), which runs ffprobe and ffmpeg on <id>.<ext> from the media folder, writes
 * derived files under .youtube-standin and keeps each result in the videos map. register also
 * starts a daemon thread that builds every video up front. player() hands out googlevideo links
 * carrying expire and ip, and media() checks both before sendFile serves the file with byte-range
 * support.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the YouTube service the app and the video engine talk to: www.youtube.com
 * (InnerTube player, sw.js_data, oembed), i.ytimg.com (thumbnails), the googlevideo media hosts
 * (served here under /googlevideo.com/) and the yt-dlp release download on github.com. It serves
 * the real media files of one folder, named <videoId>.<ext>, and hands the work to Debian's
 * ffprobe and ffmpeg: every answer is computed from those files. Per video it derives an AAC
 * audio stream per audio track (itag 140), H.264 video-only streams (itag by height) and a muxed
 * 360p stream (itag 18); the adaptive ones are fragmented MP4 with a global sidx, as DASH clients
 * expect. Media links carry expire= and ip= like real ones and get 403 once expired or when used
 * from another address; the lifetime in seconds is the system property standin.youtube.linkTtl.
 * The release download serves the file yt-dlp of the media folder when there is one.
 */
public final class YoutubeService {
	static final Pattern VIDEO_ID = Pattern.compile("(?:v=|/shorts/|youtu\\.be/|/embed/|^)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
	/** Thumbnail names and their sizes; the 4:3 ones are letterboxed as YouTube does. */
	static final Map<String, int[]> THUMBS = new LinkedHashMap<>();

	static {
		THUMBS.put("default", new int[]{120, 90});
		THUMBS.put("mqdefault", new int[]{320, 180});
		THUMBS.put("hqdefault", new int[]{480, 360});
		THUMBS.put("sddefault", new int[]{640, 480});
		THUMBS.put("maxresdefault", new int[]{1280, 720});
	}

	final File mediaDir, cacheDir;
	final Map<String, Video> videos = new HashMap<>();

	static final class Stream {
		int itag, width, height, fps, sampleRate, channels;
		boolean muxed, audio, video, isDefault;
		File file;
		String mime, codecs, lang, trackName, trackId;
		long size, bitrate, durationMs;
		long[] init, index;
	}

	static final class Video {
		String id, title, author;
		File source;
		double duration;
		int height;
		final List<Stream> streams = new ArrayList<>();
	}

	YoutubeService(File mediaDir) {
		this.mediaDir = mediaDir;
		this.cacheDir = new File(mediaDir, ".youtube-standin");
	}

	public static void register(HttpServer server, File mediaDir) {
		YoutubeService s = new YoutubeService(mediaDir);
		server.createContext("/www.youtube.com/", x -> s.handle(x, 0));
		server.createContext("/i.ytimg.com/", x -> s.handle(x, 1));
		server.createContext("/googlevideo.com/", x -> s.handle(x, 2));
		// The release download is answered directly with 200 and the file bytes, whereas
		// github.com answers releases/latest/download with a redirect to the asset's storage host,
		// which this stub never sends.
		server.createContext("/github.com/", x -> s.handle(x, 3));
		// Derives the streams of every video at once, as a real service has them ready before anyone asks.
		Thread warm = new Thread(() -> {
			File[] files = mediaDir.listFiles();
			for (File f : files == null ? new File[0] : files)
				try {
					s.video(f.getName().replaceFirst("\\.\\w+$", ""));
				} catch (Exception ignored) {
				}
		}, "youtube-standin");
		warm.setDaemon(true);
		warm.start();
	}

	/** Runs the service alone: java standin.YoutubeService MEDIA_DIR [PORT]; prints its base URL. */
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		register(server, new File(args[0]));
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	void handle(HttpExchange x, int kind) {
		try {
			String path = x.getRequestURI().getRawPath();
			path = path.substring(path.indexOf('/', 1) + 1);
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			if (kind == 0 && path.equals("youtubei/v1/player") && "POST".equals(x.getRequestMethod()))
				player(x);
			else if (kind == 0 && path.equals("sw.js_data"))
				send(x, 200, "application/json", ")]}'\n" + new JSONArray().put(new JSONArray().put("yt.sw.adr").put(JSONObject.NULL)
						.put(new JSONArray().put(new JSONObject().put("VISITOR_DATA", visitorData()).put("INNERTUBE_CONTEXT_HL", "en")))));
			else if (kind == 0 && path.equals("oembed"))
				oembed(x, q);
			else if (kind == 1 && path.matches("vi/[A-Za-z0-9_-]{11}/\\w+\\.jpg"))
				thumbnail(x, path.substring(3, 14), path.substring(15, path.length() - 4));
			else if (kind == 2 && path.equals("videoplayback"))
				media(x, q);
			else if (kind == 3 && path.equals("yt-dlp/yt-dlp/releases/latest/download/yt-dlp") && new File(mediaDir, "yt-dlp").isFile())
				sendFile(x, new File(mediaDir, "yt-dlp"), "application/octet-stream");
			else
				send(x, 404, "text/plain", "Not Found");
		} catch (Throwable t) {
			try {
				send(x, 500, "text/plain", String.valueOf(t));
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	/** The InnerTube player answer for the client named in the request body. */
	void player(HttpExchange x) throws Exception {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String id = find("\"videoId\"\\s*:\\s*\"([^\"]*)\"", body), client = find("\"clientName\"\\s*:\\s*\"([^\"]*)\"", body);
		Video v = id == null ? null : video(id);
		JSONObject out = new JSONObject();
		if (v == null) {
			out.put("playabilityStatus", new JSONObject().put("status", "ERROR").put("reason", "This video is unavailable"));
			send(x, 200, "application/json", out.toString());
			return;
		}
		out.put("playabilityStatus", new JSONObject().put("status", "OK").put("playableInEmbed", true));
		long ttl = Long.getLong("standin.youtube.linkTtl", 21540L);
		String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/googlevideo.com/videoplayback?expire="
				+ (System.currentTimeMillis() / 1000 + ttl) + "&id=" + v.id + "&source=youtube&c=" + enc(client == null ? "WEB" : client)
				+ "&ip=" + enc(x.getRemoteAddress().getAddress().getHostAddress());
		JSONArray formats = new JSONArray(), adaptive = new JSONArray();
		for (Stream s : v.streams) {
			// Every client gets a plain url in each format, and the formats do not depend on the
			// client name. The real service varies the formats by client and for some clients
			// gives signatureCipher instead of url, which this stub never does.
			JSONObject f = new JSONObject().put("itag", s.itag)
					.put("url", base + "&itag=" + s.itag + (s.trackId == null ? "" : "&xtags=" + enc("lang=" + s.lang))
							+ "&mime=" + enc(s.mime) + "&clen=" + s.size + "&dur=" + String.format(Locale.US, "%.3f", s.durationMs / 1000.0))
					.put("mimeType", s.mime + "; codecs=\"" + s.codecs + "\"").put("bitrate", s.bitrate)
					.put("averageBitrate", s.durationMs > 0 ? s.size * 8000 / s.durationMs : s.bitrate)
					.put("contentLength", String.valueOf(s.size)).put("approxDurationMs", String.valueOf(s.durationMs));
			if (s.video)
				f.put("width", s.width).put("height", s.height).put("fps", s.fps).put("qualityLabel", s.height + "p")
						.put("quality", s.height >= 720 ? "hd" + s.height : s.height >= 480 ? "large" : s.height >= 360 ? "medium" : "small");
			if (s.audio)
				f.put("audioQuality", "AUDIO_QUALITY_MEDIUM").put("audioSampleRate", String.valueOf(s.sampleRate)).put("audioChannels", s.channels);
			if (s.trackId != null)
				f.put("audioTrack", new JSONObject().put("displayName", s.trackName).put("id", s.trackId).put("audioIsDefault", s.isDefault));
			if (s.init != null)
				f.put("initRange", range(s.init)).put("indexRange", range(s.index));
			(s.muxed ? formats : adaptive).put(f);
		}
		out.put("streamingData", new JSONObject().put("expiresInSeconds", String.valueOf(ttl)).put("formats", formats).put("adaptiveFormats", adaptive));
		JSONArray thumbs = new JSONArray();
		for (Map.Entry<String, int[]> t : THUMBS.entrySet())
			if (v.height > 0 && (!t.getKey().equals("maxresdefault") || v.height >= 720))
				thumbs.put(new JSONObject().put("url", "https://i.ytimg.com/vi/" + v.id + "/" + t.getKey() + ".jpg")
						.put("width", t.getValue()[0]).put("height", t.getValue()[1]));
		out.put("videoDetails", new JSONObject().put("videoId", v.id).put("title", v.title).put("author", v.author)
				.put("lengthSeconds", String.valueOf(Math.round(v.duration))).put("isLiveContent", false)
				.put("thumbnail", new JSONObject().put("thumbnails", thumbs)));
		send(x, 200, "application/json", out.toString());
	}

	void oembed(HttpExchange x, Map<String, String> q) throws Exception {
		String id = find(VIDEO_ID.pattern(), q.getOrDefault("url", ""));
		Video v = id == null ? null : video(id);
		if (v == null) {
			send(x, 404, "text/plain", "Not Found");
			return;
		}
		// Real oembed answers also carry author_url, width and height, and an iframe with its size
		// set; this stub leaves all of those out.
		send(x, 200, "application/json", new JSONObject().put("title", v.title).put("author_name", v.author)
				.put("type", "video").put("version", "1.0").put("provider_name", "YouTube").put("provider_url", "https://www.youtube.com/")
				.put("thumbnail_url", "https://i.ytimg.com/vi/" + v.id + "/hqdefault.jpg").put("thumbnail_width", 480).put("thumbnail_height", 360)
				.put("html", "<iframe src=\"https://www.youtube.com/embed/" + v.id + "?feature=oembed\"></iframe>").toString());
	}

	/** A frame from the middle of the video, scaled and letterboxed to the named size. */
	void thumbnail(HttpExchange x, String id, String name) throws Exception {
		Video v = video(id);
		int[] size = THUMBS.get(name);
		if (v == null || size == null || v.height == 0 || name.equals("maxresdefault") && v.height < 720) {
			send(x, 404, "text/plain", "Not Found");
			return;
		}
		File jpg = new File(cacheDir, id + "/" + name + ".jpg");
		synchronized (this) {
			ffmpeg(v.source, jpg, "-ss", String.valueOf(v.duration / 2), "-frames:v", "1", "-vf", "scale=" + size[0] + ":" + size[1]
					+ ":force_original_aspect_ratio=decrease,pad=" + size[0] + ":" + size[1] + ":(ow-iw)/2:(oh-ih)/2", "-q:v", "3");
		}
		sendFile(x, jpg, "image/jpeg");
	}

	/** Media with Range support; links expire and are bound to the address that asked for them. */
	void media(HttpExchange x, Map<String, String> q) throws Exception {
		Video v = video(q.getOrDefault("id", ""));
		String lang = q.getOrDefault("xtags", "").replaceFirst("^lang=", "");
		Stream found = null;
		for (Stream s : v == null ? new ArrayList<Stream>() : v.streams)
			if (String.valueOf(s.itag).equals(q.get("itag")) && (s.trackId == null || s.lang.equals(lang)))
				found = s;
		if (found == null) {
			send(x, 404, "text/plain", "Not Found");
			return;
		}
		long expire = Long.parseLong(q.getOrDefault("expire", "0"));
		// Only expire and ip are checked here. Real googlevideo links also carry a signature
		// parameter that must match, which this stub neither issues nor checks.
		if (expire < System.currentTimeMillis() / 1000 || !x.getRemoteAddress().getAddress().getHostAddress().equals(q.get("ip"))) {
			send(x, 403, "text/plain", "Forbidden");
			return;
		}
		// Only the Range header selects bytes. googlevideo also honours a range= query parameter,
		// which this stub ignores, so such a request gets the whole file.
		sendFile(x, found.file, found.mime);
	}

	/** The video of this id, derived from <id>.<ext> in the media folder on first use; null if none. */
	synchronized Video video(String id) throws Exception {
		Video v = videos.get(id);
		File[] files = mediaDir.listFiles();
		if (v != null || !id.matches("[A-Za-z0-9_-]{11}") || files == null)
			return v;
		for (File f : files)
			if (v == null && f.isFile() && f.getName().matches(Pattern.quote(id) + "\\.\\w+"))
				v = derive(id, f);
		if (v != null)
			videos.put(id, v);
		return v;
	}

	Video derive(String id, File src) throws Exception {
		Map<String, String> p = probe(src);
		Video v = new Video();
		v.id = id;
		v.source = src;
		v.title = p.getOrDefault("format.tags.title", src.getName().substring(0, src.getName().lastIndexOf('.')));
		v.author = p.getOrDefault("format.tags.artist", "");
		v.duration = Double.parseDouble(p.getOrDefault("format.duration", "0"));
		File dir = new File(cacheDir, id);
		dir.mkdirs();
		String frag = "empty_moov+default_base_moof+global_sidx";
		// Audio tracks: the one marked original is the original, else the first that is no dub.
		List<Integer> audio = new ArrayList<>();
		int videoStream = -1, marked = -1, firstNoDub = -1, def = -1;
		for (int i = 0; p.containsKey("streams.stream." + i + ".codec_type"); i++) {
			String s = "streams.stream." + i + ".";
			if (p.get(s + "codec_type").equals("video") && videoStream < 0 && !"1".equals(p.get(s + "disposition.attached_pic")))
				videoStream = i;
			if (p.get(s + "codec_type").equals("audio")) {
				if (marked < 0 && "1".equals(p.get(s + "disposition.original")))
					marked = audio.size();
				if (firstNoDub < 0 && !"1".equals(p.get(s + "disposition.dub")))
					firstNoDub = audio.size();
				if (def < 0 && "1".equals(p.get(s + "disposition.default")))
					def = audio.size();
				audio.add(i);
			}
		}
		int original = marked >= 0 ? marked : firstNoDub;
		def = Math.max(def, 0);
		for (int k = 0; k < audio.size(); k++) {
			String s = "streams.stream." + audio.get(k) + ".";
			File out = new File(dir, "a" + k + ".m4a");
			ffmpeg(src, out, "-map", "0:a:" + k, "-vn", "-c:a", "aac".equals(p.get(s + "codec_name")) ? "copy" : "aac", "-b:a", "128k",
					"-f", "mp4", "-frag_duration", "2000000", "-movflags", frag);
			File webm = new File(dir, "a" + k + ".webm");
			ffmpeg(src, webm, "-map", "0:a:" + k, "-vn", "-c:a", "libopus", "-b:a", "96k", "-f", "webm", "-dash", "1", "-cues_to_front", "1");
			String code = p.getOrDefault(s + "tags.language", "und"), lang = code;
			for (String l : Locale.getISOLanguages())
				if (new Locale(l).getISO3Language().equals(code))
					lang = l;
			boolean descriptive = "1".equals(p.get(s + "disposition.visual_impaired")) || "1".equals(p.get(s + "disposition.descriptions"));
			for (Stream a : new Stream[]{stream(140, out, "audio/mp4", false), stream(251, webm, "audio/webm", false)}) {
				a.isDefault = k == def;
				// Like YouTube, only a video with several audio tracks names them.
				if (audio.size() > 1) {
					a.lang = lang;
					a.trackName = Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH) + (k == original ? " original" : descriptive ? " descriptive" : "");
					a.trackId = lang + "." + (k == original ? 4 : descriptive ? 2 : 3);
				}
				v.streams.add(a);
			}
		}
		if (videoStream >= 0) {
			String s = "streams.stream." + videoStream + ".";
			v.height = Integer.parseInt(p.get(s + "height"));
			// One video-only stream at the source height, copied when it is H.264, and one at 360p.
			int[] heights = v.height > 360 ? new int[]{360, v.height} : new int[]{v.height};
			File small = null;
			for (int h : heights) {
				File out = new File(dir, "v" + h + ".mp4");
				boolean copy = h == v.height && "h264".equals(p.get(s + "codec_name"));
				List<String> args = new ArrayList<>(List.of("-map", "0:" + videoStream, "-an", "-sn", "-c:v", copy ? "copy" : "libx264"));
				if (!copy)
					args.addAll(List.of("-preset", "veryfast", "-vf", "scale=-2:" + h, "-pix_fmt", "yuv420p",
							"-force_key_frames", "expr:gte(t,n_forced*2)"));
				args.addAll(List.of("-f", "mp4", "-movflags", "frag_keyframe+" + frag));
				ffmpeg(src, out, args.toArray(new String[0]));
				int itag = h <= 144 ? 160 : h <= 240 ? 133 : h <= 360 ? 134 : h <= 480 ? 135 : h <= 720 ? 136 : h <= 1080 ? 137 : h <= 1440 ? 264 : 266;
				v.streams.add(stream(itag, out, "video/mp4", false));
				if (small == null)
					small = out;
			}
			if (!audio.isEmpty()) {
				File muxed = new File(dir, "m18.mp4");
				ffmpeg(small, muxed, "-i", new File(dir, "a" + def + ".m4a").getPath(), "-map", "0:v", "-map", "1:a", "-c", "copy",
						"-movflags", "+faststart");
				v.streams.add(0, stream(18, muxed, "video/mp4", true));
			}
		}
		return v;
	}

	/** Describes one derived file: codecs, sizes and its init and index ranges, from ffprobe and its boxes. */
	static Stream stream(int itag, File f, String mime, boolean muxed) throws Exception {
		Map<String, String> p = probe(f);
		Stream st = new Stream();
		st.itag = itag;
		st.file = f;
		st.mime = mime;
		st.muxed = muxed;
		st.size = f.length();
		st.durationMs = Math.round(Double.parseDouble(p.getOrDefault("format.duration", "0")) * 1000);
		st.bitrate = Long.parseLong(p.getOrDefault("format.bit_rate", "0").replace("N/A", "0"));
		List<String> codecs = new ArrayList<>();
		for (int i = 0; p.containsKey("streams.stream." + i + ".codec_type"); i++) {
			String s = "streams.stream." + i + ".", name = p.get(s + "codec_name"), profile = p.getOrDefault(s + "profile", "");
			if (name.equals("h264")) {
				st.video = true;
				st.width = Integer.parseInt(p.get(s + "width"));
				st.height = Integer.parseInt(p.get(s + "height"));
				String[] rate = p.getOrDefault(s + "avg_frame_rate", "0/1").split("/");
				st.fps = (int) Math.round(Double.parseDouble(rate[0]) / Math.max(1, Double.parseDouble(rate[1])));
				codecs.add(String.format("avc1.%02x%02x%02x", profile.contains("High") ? 100 : profile.contains("Main") ? 77 : 66,
						profile.startsWith("Constrained") ? 0xC0 : 0, Integer.parseInt(p.getOrDefault(s + "level", "0"))));
			} else if (name.equals("aac")) {
				st.audio = true;
				st.sampleRate = Integer.parseInt(p.get(s + "sample_rate"));
				st.channels = Integer.parseInt(p.get(s + "channels"));
				codecs.add("mp4a.40." + (profile.startsWith("HE") ? 5 : 2));
			} else if (name.equals("opus")) {
				st.audio = true;
				st.sampleRate = Integer.parseInt(p.get(s + "sample_rate"));
				st.channels = Integer.parseInt(p.get(s + "channels"));
				codecs.add("opus");
			}
		}
		st.codecs = String.join(", ", codecs);
		// Adaptive files: the init segment runs to the end of moov, the index is the sidx box.
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			long off = 0, moovEnd = -1;
			while (!muxed && off + 8 <= r.length() && st.index == null) {
				r.seek(off);
				long size = r.readInt() & 0xFFFFFFFFL;
				byte[] type = new byte[4];
				r.readFully(type);
				size = size == 1 ? r.readLong() : size;
				String t = new String(type, StandardCharsets.ISO_8859_1);
				if (t.equals("moov"))
					moovEnd = off + size;
				if (t.equals("sidx") && moovEnd > 0) {
					st.init = new long[]{0, moovEnd - 1};
					st.index = new long[]{off, off + size - 1};
				}
				if (size < 8)
					break;
				off += size;
			}
		}
		return st;
	}

	/** ffprobe's flat output as key=value pairs, quotes removed. */
	static Map<String, String> probe(File f) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String line : run("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "flat", f.getPath()).split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				m.put(line.substring(0, eq), line.substring(eq + 1).replaceAll("^\"|\"$", "").replace("\\\"", "\""));
		}
		return m;
	}

	/** Runs ffmpeg on src into out (through a temporary file) unless out is already newer than src. */
	static void ffmpeg(File src, File out, String... args) throws Exception {
		if (out.isFile() && out.lastModified() >= src.lastModified())
			return;
		File tmp = new File(out.getParentFile(), "tmp-" + out.getName());
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-i", src.getPath()));
		cmd.addAll(List.of(args));
		cmd.add(tmp.getPath());
		run(cmd.toArray(new String[0]));
		if (!tmp.renameTo(out))
			throw new IOException("cannot write " + out);
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(cmd[0] + " failed: " + out);
		return out;
	}

	/** A visitor id as YouTube issues it: protobuf {1: 11 random chars, 5: time}, base64url. */
	static String visitorData() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		SecureRandom random = new SecureRandom();
		byte[] b = new byte[20];
		b[0] = 0x0A;
		b[1] = 11;
		for (int i = 2; i < 13; i++)
			b[i] = (byte) chars.charAt(random.nextInt(chars.length()));
		int n = 13;
		b[n++] = 0x28;
		for (long t = System.currentTimeMillis() / 1000; ; t >>>= 7) {
			b[n++] = (byte) (t < 0x80 ? t : (t & 0x7F) | 0x80);
			if (t < 0x80)
				break;
		}
		return enc(Base64.getUrlEncoder().encodeToString(java.util.Arrays.copyOf(b, n)));
	}

	static JSONObject range(long[] r) throws Exception {
		return new JSONObject().put("start", String.valueOf(r[0])).put("end", String.valueOf(r[1]));
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	/** The whole file (200) or the asked byte range (206 with Content-Range, 416 past the end). */
	static void sendFile(HttpExchange x, File f, String type) throws IOException {
		long total = f.length(), a = 0, b = total - 1;
		int code = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty())
				a = Math.max(0, total - Long.parseLong(m.group(2)));
			else {
				a = Long.parseLong(m.group(1));
				b = m.group(2).isEmpty() ? b : Math.min(b, Long.parseLong(m.group(2)));
			}
			if (a >= total || a > b) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + total);
				send(x, 416, "text/plain", "Range Not Satisfiable");
				return;
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + total);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.sendResponseHeaders(code, b - a + 1 > 0 ? b - a + 1 : -1);
		try (RandomAccessFile r = new RandomAccessFile(f, "r"); OutputStream o = x.getResponseBody()) {
			r.seek(a);
			byte[] buf = new byte[65536];
			for (long left = b - a + 1; left > 0; ) {
				int n = r.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				o.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
