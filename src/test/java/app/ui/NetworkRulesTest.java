/*
 * Each test gets a fresh loopback HTTP server on a free port and a 5,244,114-byte pseudo-random
 * buffer. It then drives the app's range downloader, request builder, address-family check and
 * language filter against them. The handler records every Range header in a shared synchronized
 * list and can cut one answer short through a flag, so tests check both the bytes written and the
 * exact requests made. JUnit makes a new instance per test, so these fields start empty each time.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.ParallelDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the downloads rest on: range splitting and resume (HeaderUtils.downloadRanges), its
 * HTTP status and cancel paths, the host setting, the address family of a link, and the audio
 * language choice. Media comes from a local server that answers Range requests.
 */
@RunWith(RobolectricTestRunner.class)
// The app class waits for the screens to compile; these rules need none of it.
@Config(application = android.app.Application.class)
public class NetworkRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * 5 MiB plus 1234 bytes, so a split into 2 MiB ranges leaves a short last range.
	 */
	private final byte[] media = new byte[5 * 1024 * 1024 + 1234];
	/**
	 * Synchronized because the cached pool serves parallel ranges on separate threads that all add
	 * to it.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The handler reads and clears it atomically, so exactly one answer is shortened.
	 */
	private final AtomicBoolean dropOnce = new AtomicBoolean();

	@Before
	public void startServer() throws Exception {
		// Seed 7 keeps the content the same on every run, so byte comparisons are repeatable.
		new Random(7).nextBytes(media);
		// Port 0 lets the system choose a free port; base is built from the real one after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// /media/<code>: answers with that status; 206 serves the asked bytes of media.
		server.createContext("/media/", ex -> {
			// "/media/" is 7 characters, so a path of /media/403 parses to 403.
			int code = Integer.parseInt(ex.getRequestURI().getPath().substring(7));
			String range = ex.getRequestHeaders().getFirst("Range");
			// Recorded before the status check, so refused requests appear in the list too.
			ranges.add(range);
			if (code != 206) {
				// A length of -1 sends the status with no body.
				ex.sendResponseHeaders(code, -1);
				ex.close();
				return;
			}
			Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
			m.find();
			// Both ends are inclusive, so the body length is to - from + 1.
			int from = Integer.parseInt(m.group(1)), to = Integer.parseInt(m.group(2));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
			// The full range length is declared even when dropOnce writes less, so the client
			// receives a short body.
			ex.sendResponseHeaders(206, to - from + 1);
			try (OutputStream out = ex.getResponseBody()) {
				// With dropOnce set, the next answer breaks off after 100000 bytes.
				int len = dropOnce.getAndSet(false) ? 100000 : to - from + 1;
				out.write(media, from, len);
			} catch (Exception ignored) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// hostSettingAndAddressFamily sets this property; without clearing, its rewrite would
		// reach later tests.
		System.clearProperty("shortsmaker.hosts");
	}

	@Test
	public void splitsIntoRangesAndHoldsTheSpeedCap() throws Exception {
		File out = tmp.newFile("part.bin");
		// One-element array so the anonymous listener can store the last fraction it saw.
		float[] last = {0};
		long t0 = System.currentTimeMillis();
		// Downloads from byte 1000 to the last byte; false selects the capped mode described
		// below.
		HeaderUtils.downloadRanges(ClientFactory.forUrl(base + "/media/206"), base + "/media/206", null,
				1000, media.length - 1, out, false, new Canceller(), new ProgressListener() {
					@Override
					public void onProgress(String detail, float fraction) {
						last[0] = fraction;
					}
				});
		long ms = System.currentTimeMillis() - t0;
		assertArrayEquals(Arrays.copyOfRange(media, 1000, media.length), Files.readAllBytes(out.toPath()));
		// Capped: 2 MiB ranges, and about 5 MB at 3 MB/s.
		Collections.sort(ranges);
		// From 1000 to 5244113 is 5,243,114 bytes: two 2,097,152-byte ranges end at 2098151 and
		// 4195303, leaving 1,048,810 bytes for the third.
		assertEquals(Arrays.asList("bytes=1000-2098151", "bytes=2098152-4195303", "bytes=4195304-5244113"), ranges);
		// At the cap, that many bytes cannot arrive in under 1.5 s.
		assertTrue("took " + ms + " ms", ms >= 1500);
		// The last reported fraction must be exactly 1.
		assertEquals(1f, last[0], 0f);
	}

	@Test
	public void resumesABrokenRangeWhereItStopped() throws Exception {
		// The first answer stops after 100,000 bytes, that is bytes 0 to 99999.
		dropOnce.set(true);
		File out = tmp.newFile("part.bin");
		// true selects the fast mode; no canceller or listener is passed, so null must be accepted
		// for both.
		HeaderUtils.downloadRanges(ClientFactory.defaultClient(), base + "/media/206", new JSONObject().put("User-Agent", "t"),
				0, media.length - 1, out, true, null, null);
		assertArrayEquals(media, Files.readAllBytes(out.toPath()));
		// Fast: one 10 MiB range; after the break only the rest is asked for again.
		assertEquals(Arrays.asList("bytes=0-" + (media.length - 1), "bytes=100000-" + (media.length - 1)), ranges);
	}

	@Test
	public void refusedLinksAndCancelEndTheDownload() throws Exception {
		File out = tmp.newFile("part.bin");
		for (int code : new int[]{403, 404}) {
			try {
				// Range 0-99 to a refusing path; the server sends only the status.
				HeaderUtils.downloadRanges(ClientFactory.defaultClient(), base + "/media/" + code, null, 0, 99, out, true, null, null);
				fail();
			} catch (ParallelDownloader.HttpStatus e) {
				assertEquals(code, e.code);
				assertEquals("HTTP " + code, e.getMessage());
				// Only a 403 earns the audio download a fresh link from another route.
				assertEquals(code == 403, HeaderUtils.isHttp403(new Exception(e)));
			}
		}
		Canceller what = new Canceller();
		try {
			HeaderUtils.downloadRanges(ClientFactory.defaultClient(), base + "/media/206", null, 0, media.length - 1, out, false, what,
					new ProgressListener() {
						@Override
						public void onProgress(String detail, float fraction) {
							// Cancelling inside the first progress call must stop the download
							// with CancelToken.Cancelled rather than let it finish.
							what.cancelled = true;
						}
					});
			fail();
		} catch (CancelToken.Cancelled expected) {
		}
	}

	@Test
	public void hostSettingAndAddressFamily() {
		String url = "https://api.groq.com/openai/v1/audio/transcriptions";
		// With no host property set, the URL passes through unchanged.
		assertEquals(url, new RequestBuilder().url(url).build().request.url().toString());
		System.setProperty("shortsmaker.hosts", "http://127.0.0.1:8123");
		// The rewrite drops the https scheme and puts the original host as the first path segment
		// under the configured base.
		assertEquals("http://127.0.0.1:8123/api.groq.com/openai/v1/audio/transcriptions",
				new RequestBuilder().url(url).build().request.url().toString());
		assertEquals("http://127.0.0.1:8123/www.youtube.com/sw.js_data",
				new RequestBuilder().url("https://www.youtube.com/sw.js_data").build().request.url().toString());
		// Only the named hosts move.
		assertEquals("https://github.community/x", new RequestBuilder().url("https://github.community/x").build().request.url().toString());
		// The ip parameter holds an IPv6 address with percent-encoded colons, so the family is 6.
		assertEquals("6", ClientFactory.addressFamilyOf("https://r1.googlevideo.com/videoplayback?ip=2001%3Adb8%3A%3A1&itag=140"));
		assertEquals("4", ClientFactory.addressFamilyOf("https://r1.googlevideo.com/videoplayback?itag=140&ip=203.0.113.9"));
		// A URL with no ip parameter yields the empty string.
		assertEquals("", ClientFactory.addressFamilyOf(base + "/media/206"));
	}

	@Test
	public void audioLanguageChoice() throws Exception {
		// The fr entry carries a video codec, so it is not an audio-only track.
		JSONObject info = new JSONObject().put("formats", new JSONArray()
				.put(audio("de", 5)).put(audio("en", 10)).put(audio("en-desc", -10))
				.put(new JSONObject().put("vcodec", "avc1.4d401e").put("acodec", "mp4a.40.2").put("language", "fr")));
		// Without a wish the original track (preference 10) is taken; a wish counts when a track has it.
		assertEquals("en", FormatFilter.pickLanguage(info, ""));
		assertEquals("de", FormatFilter.pickLanguage(info, "de"));
		// The only fr entry carries video, so the wish finds no audio track and the original en is
		// kept.
		assertEquals("en", FormatFilter.pickLanguage(info, "fr"));
		assertTrue(FormatFilter.matchesLanguage("en", audio("en-US", -1), true));
		assertFalse(FormatFilter.matchesLanguage("en", audio("en-desc", -10), true));
		// With the last argument false, a different language still matches.
		assertTrue(FormatFilter.matchesLanguage("en", audio("de", 5), false));
	}

	private static JSONObject audio(String language, int preference) throws Exception {
		// vcodec "none" marks the entry as audio only, unlike the fr entry's avc1.
		return new JSONObject().put("vcodec", "none").put("acodec", "mp4a.40.2").put("language", language)
				.put("language_preference", preference);
	}
}
