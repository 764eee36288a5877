package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.draronia.shortsmaker.core.CancelToken;
import com.sun.net.httpserver.HttpServer;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Media;
import standin.YoutubeService;

/**
 * The YouTube jobs through the app's own classes against the stand-ins: video info and audio
 * languages, the transcription audio race, clip windows over sidx and WebM cues, the video engine
 * (started as the app starts it, downloads, stream URLs), cancel, and expired links.
 * One 10 s video with an English original and a German dub, made once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.draronia.shortsmaker.Start.App.class)
public class YoutubeJobsTest {
	static final String ID = "netJobVid01", URL = "https://www.youtube.com/watch?v=" + ID, TITLE = "Saving money in ten seconds";
	static HttpServer server;
	static File media;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServices() throws Exception {
		media = Files.createTempDirectory("yt-media").toFile();
		Media.make(media, ID, TITLE, 10, "en", "Write down every purchase for thirty days.", "de", "Schreiben Sie jeden Einkauf auf.");
		// The engine reaches the stand-in on the port the pom names; another run may hold it a while.
		for (int i = 0; server == null; i++)
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18123), 50);
			} catch (BindException busy) {
				if (i > 300)
					throw busy;
				Thread.sleep(1000);
			}
		server.setExecutor(Executors.newCachedThreadPool());
		YoutubeService.register(server, media);
		server.start();
		System.setProperty("shortsmaker.hosts", "http://127.0.0.1:18123");
	}

	@AfterClass
	public static void stopServices() throws Exception {
		server.stop(0);
		System.clearProperty("shortsmaker.hosts");
		try (var files = Files.walk(media.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void readsVideoInfoAndAudioLanguages() throws Exception {
		awaitThreads("yt-init");
		VideoInfo info = YoutubeDownloader.fetchVideoInfo("https://youtu.be/" + ID + "?t=3");
		assertEquals(TITLE, info.title);
		assertEquals(10, info.durationSec);
		assertEquals("https://i.ytimg.com/vi/" + ID + "/hqdefault.jpg", info.thumbnailUrl);
		// The language list as TaskRunnable 6 reads it: the player API with a visitor id, then the
		// engine's prefetched info.
		HttpClient http = ClientFactory.defaultClient();
		assertLanguages(JsonFormatHelper.listAudioLanguages(FormatUtil.fetchInnertubePlayer(ID, http, FormatUtil.fetchVisitorData(http))));
		YoutubeDownloader.prefetchVideo(URL);
		assertLanguages(JsonFormatHelper.listAudioLanguages(YoutubeDownloader.takePrefetched(URL, new Canceller())));
		// A video the service does not have: no duration anywhere, so the engine is asked and fails.
		try {
			YoutubeDownloader.fetchVideoInfo("https://www.youtube.com/shorts/noSuchVid00");
			fail();
		} catch (Exception e) {
			assertEquals("This video is unavailable in your region or was removed.", e.getMessage());
		}
	}

	static void assertLanguages(List<AudioLangOption> list) {
		assertEquals(2, list.size());
		assertEquals("en", list.get(0).code);
		assertTrue(list.get(0).original);
		assertEquals("de", list.get(1).code);
		assertFalse(list.get(1).original);
	}

	@Test
	public void downloadsTheTranscriptionAudioInTheChosenLanguage() throws Exception {
		Progress last = new Progress();
		AppLog.clearEntries();
		YoutubeDownloader.preferredLanguage = "de";
		try {
			AudioResult r = YoutubeDownloader.downloadAudio(URL, tmp.getRoot(), true, last, new Canceller());
			assertEquals(10, r.info.optDouble("duration"), 0.01);
			assertEquals(1f, last.fraction, 0f);
			// An audio-only stream of the German track, read directly.
			assertTrue(AppLog.getLogText(), AppLog.getLogText().matches("(?s).*Audio: format (140|251)-de \\((m4a|webm), audio only.*"));
			assertEquals("deu", probe(r.file, "stream_tags=language"));
			assertEquals(10, Double.parseDouble(probe(r.file, "format=duration")), 0.3);
		} finally {
			YoutubeDownloader.preferredLanguage = "";
		}
	}

	@Test
	public void downloadsClipWindowsOverSidxAndWebmCues() throws Exception {
		JSONObject info = FormatUtil.fetchInnertubePlayer(ID, ClientFactory.defaultClient(), null);
		String[] pick = YoutubeDownloader.pickFormats(720, info);
		assertTrue(pick[0].contains("&itag=136&"));
		assertTrue(pick[1].contains("&itag=140&"));
		// MP4 with a sidx: 2 s fragments, so 3..5 s takes the fragments from 2 to 6 s.
		File clip = new File(tmp.getRoot(), "clip.mp4");
		DashClipResult r = CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(pick[0]), pick[0], 3, 5, clip, true, null);
		assertEquals(2.0, r.startSeconds, 1e-9);
		assertEquals(2.0, Double.parseDouble(probe(clip, "format=start_time")), 0.01);
		assertEquals(6.0, Double.parseDouble(probe(clip, "format=duration")), 0.01);
		assertEquals("720", probe(clip, "stream=height"));
		// To the end of the stream, and past it.
		assertEquals(8.0, CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(pick[0]), pick[0], 9, 30, clip, true, null).startSeconds, 1e-9);
		assertNull(CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(pick[0]), pick[0], 10.5, 12, clip, true, null));
		assertFalse(new File(clip.getPath() + ".part").exists());
		// WebM with cues in front: the English Opus stream.
		String webm = null;
		long size = 0;
		JSONArray formats = info.getJSONArray("formats");
		for (int i = 0; i < formats.length(); i++)
			if (formats.getJSONObject(i).getString("format_id").equals("251")) {
				webm = formats.getJSONObject(i).getString("url");
				size = formats.getJSONObject(i).getLong("filesize");
			}
		File audio = new File(tmp.getRoot(), "clip.webm");
		Progress last = new Progress();
		r = CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(webm), webm, 6, 7, audio, true, last);
		// Its clusters run about 5 s: one of them, from where it starts.
		assertTrue(r.startSeconds > 4 && r.startSeconds <= 6);
		assertEquals(r.startSeconds, Double.parseDouble(probe(audio, "format=start_time")), 0.03);
		assertTrue(audio.length() < size / 2);
		assertEquals(1f, last.fraction, 0f);
		assertEquals("opus", probe(audio, "stream=codec_name"));
	}

	@Test
	public void videoEngineStartsDownloadsAndResolves() throws Exception {
		// Started by the app's start (KliporaApp), from the native library folder.
		awaitThreads("yt-init");
		assertTrue(YoutubeDownloader.engineError, YoutubeDownloader.engineStarted);
		Canceller what = new Canceller();
		File[] got = YoutubeDownloader.downloadVideo(URL, tmp.getRoot(), 2, true, new TaskHook(what, 0), what);
		assertEquals("720", probe(got[0], "stream=height"));
		assertEquals("aac", probe(got[1], "stream=codec_name"));
		assertTrue(what.processIds.isEmpty());
		String[] urls = YoutubeDownloader.resolveStreamUrls(URL, 720, what);
		assertTrue(urls[0], urls[0].contains("&itag=136&"));
		assertTrue(urls[1], urls[1].contains("&itag=140&"));
	}

	@Test
	public void cancelStopsTheEngineAndTheRace() throws Exception {
		awaitThreads("yt-init");
		Canceller what = new Canceller();
		File out = new File(tmp.getRoot(), "slow.mp4");
		YoutubeDLRequest req = YoutubeDownloader.newDownloadRequest(URL, null);
		req.addOption("-f", "136");
		req.addOption("--limit-rate", "20K");
		req.addOption("-o", out.getPath());
		try {
			// As ProcessingService.cancelJob does: flag the job and end its engine processes.
			YoutubeDownloader.executeDownload(req, "video", what, new ListenerCallback(new ProgressListener() {
				@Override
				public void onProgress(String detail, float fraction) {
					what.cancelled = true;
					YoutubeDownloader.destroyProcesses(what);
				}
			}, 0));
			fail();
		} catch (YoutubeDL.CanceledException expected) {
		}
		assertTrue(what.processIds.isEmpty());
		assertFalse(out.exists());
		// A cancel while the routes race ends the audio download, leaving none of its files.
		Canceller race = new Canceller();
		try {
			YoutubeDownloader.downloadAudio(URL, tmp.getRoot(), true, new ProgressListener() {
				@Override
				public void onProgress(String detail, float fraction) {
					race.cancelled = true;
				}
			}, race);
			fail();
		} catch (CancelToken.Cancelled expected) {
		}
		assertEquals(0, tmp.getRoot().list((dir, name) -> name.startsWith("audio_")).length);
	}

	@Test
	public void expiredLinksAreRefused() throws Exception {
		awaitThreads("yt-init");
		AppLog.clearEntries();
		// A list read earlier would still hold fresh links.
		YoutubeDownloader.prefetchTasks.clear();
		System.setProperty("standin.youtube.linkTtl", "-60");
		try {
			JSONObject info = FormatUtil.fetchInnertubePlayer(ID, ClientFactory.defaultClient(), null);
			String[] pick = YoutubeDownloader.pickFormats(720, info);
			try {
				CaptionStyles.Companion.downloadClip(ClientFactory.forUrl(pick[0]), pick[0], 0, 2, new File(tmp.getRoot(), "c.mp4"), true, null);
				fail();
			} catch (Exception e) {
				assertEquals("HTTP 403", e.getMessage());
			}
			// Every route's links are refused, and so are the engine's: the download fails.
			try {
				YoutubeDownloader.downloadAudio(URL, tmp.getRoot(), true, new ProgressListener(), new Canceller());
				fail();
			} catch (Exception e) {
				assertEquals("Network problem while reading the video. Check your internet and retry.", e.getMessage());
			}
			assertTrue(AppLog.getLogText().contains("refused (403)"));
		} finally {
			System.clearProperty("standin.youtube.linkTtl");
		}
	}

	static final class Progress extends ProgressListener {
		volatile float fraction = -1;

		@Override
		public void onProgress(String detail, float fraction) {
			this.fraction = fraction;
		}
	}

	static void awaitThreads(String name) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				t.join(120_000);
	}

	static String probe(File f, String entry) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getPath()).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return out.split("\n")[0];
	}
}
