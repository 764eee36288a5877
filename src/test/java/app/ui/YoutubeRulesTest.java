/*
 * Builds format lists, MP4 boxes and WebM files by hand or with ffmpeg, then checks what the app's
 * format pickers, index parsers and key storage return for them. The fmt helpers write JSON
 * entries whose URL ends in the format id, so itag and id can read the chosen format back from a
 * result. box, sidx and concat assemble byte layouts whose offsets the sidx test computes from the
 * same arrays. needed turns a DashRange.NeedMore into the byte count it asks for. The key test
 * swaps in TestKeystore, whose static map is shared by its key generator and its store.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import com.draronia.shortsmaker.core.DashRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the YouTube jobs rest on: the format choice of the clip download and of the audio race
 * with the language preference, the sidx and WebM-cues parsers, and the key store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YoutubeRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry gets tbr and abr both set to br, and a URL whose query ends in itag=<id>, which
	 * itag() relies on.
	 */
	static JSONObject fmt(String id, String vcodec, String acodec, int height, double fps, String ext, double br, String lang) throws Exception {
		JSONObject f = new JSONObject().put("format_id", id).put("url", "https://r1.googlevideo.com/videoplayback?itag=" + id)
				.put("vcodec", vcodec).put("acodec", acodec).put("ext", ext).put("tbr", br).put("abr", br);
		// Width is height*16/9 in integer math: 720 gives 1280 and 1080 gives 1920.
		if (height > 0)
			f.put("height", height).put("width", height * 16 / 9).put("fps", fps);
		// en is marked original with preference 10; every other language gets -1.
		if (lang != null)
			f.put("language", lang).put("language_preference", lang.equals("en") ? 10 : -1);
		return f;
	}

	// Audio only (m4a: AAC, else Opus), video only, and muxed.
	static JSONObject a(String id, String ext, double abr, String lang) throws Exception {
		// Audio-only entries carry vcodec "none"; m4a gets AAC, and any other ext gets Opus.
		return fmt(id, "none", ext.equals("m4a") ? "mp4a.40.2" : "opus", 0, 0, ext, abr, lang);
	}

	static JSONObject v(String id, String vcodec, int height, double fps, String ext, double br) throws Exception {
		return fmt(id, vcodec, "none", height, fps, ext, br, null);
	}

	static JSONObject m(String id, int height, double br) throws Exception {
		// Muxed entries are always avc1 plus AAC at 30 fps in mp4.
		return fmt(id, "avc1.42001E", "mp4a.40.2", height, 30, "mp4", br, null);
	}

	static JSONObject info(JSONObject... formats) throws Exception {
		return new JSONObject().put("formats", new JSONArray(java.util.Arrays.asList(formats)));
	}

	static String itag(String url) {
		// Takes everything after "itag=", so the id must be the last query value; null stays null.
		return url == null ? null : url.substring(url.indexOf("itag=") + 5);
	}

	static String id(FormatChoice c) {
		// Also used with a FormatSelection, as raceFormatTiers passes one.
		return ((JSONObject) c.format).optString("format_id");
	}

	@Test
	public void clipFormatChoiceAndLanguage() throws Exception {
		// Seven video or muxed formats and four audio ones; 140-drc is marked as DRC only by its
		// format_note.
		JSONObject info = info(m("18", 360, 500), v("137", "avc1.640028", 1080, 30, "mp4", 4000), v("247", "vp09.00.31.08", 720, 30, "webm", 1500),
				v("298", "avc1.4d4020", 720, 60, "mp4", 3000), v("136", "avc1.4d401f", 720, 30, "mp4", 1200),
				v("134", "avc1.4d401e", 360, 30, "mp4", 400), v("401", "av01.0.12M.08", 2160, 30, "mp4", 9000),
				a("251", "webm", 140, "en"), a("140", "m4a", 129, "en"), a("140-drc", "m4a", 131, "en").put("format_note", "English, drc"),
				a("140-de", "m4a", 128, "de"));
		// 720p: avc1 at 30 fps in mp4 beats VP9 and 60 fps; m4a beats a richer webm; no DRC.
		String[] p = YoutubeDownloader.pickFormats(720, info);
		// The third slot is expected to hold 134, the 360p avc1 mp4 stream.
		assertArrayEquals(new String[]{"136", "140", "134"}, new String[]{itag(p[0]), itag(p[1]), itag(p[2])});
		// The label is width x height, codec family and itag: 720p gives 1280x720.
		assertEquals("1280x720 avc1 itag 136", p[3]);
		// At 1080 the 1080p avc1 stream 137 wins.
		assertEquals("137", itag(YoutubeDownloader.pickFormats(1080, info)[0]));
		// Above 1080p only with a filter that accepts the codec.
		assertEquals("137", itag(YoutubeDownloader.pickFormats(4320, info)[0]));
		// The filter receives family, height and fps; accepting av1 lets the 2160p stream 401
		// through.
		assertEquals("401", itag(YoutubeDownloader.pickFormatsWithFilter(info, 4320, (family, h, fps) -> family.equals("av1"))[0]));
		// No VP9 stream here is above 1080p (247 is 720p), so the pick stays at 137.
		assertEquals("137", itag(YoutubeDownloader.pickFormatsWithFilter(info, 4320, (family, h, fps) -> family.equals("vp9"))[0]));
		// preferredLanguage is static, so the finally block resets it to keep other tests on the
		// default.
		YoutubeDownloader.preferredLanguage = "de";
		try {
			// The German m4a 140-de takes the audio slot.
			assertEquals("140-de", itag(YoutubeDownloader.pickFormats(720, info)[1]));
		} finally {
			YoutubeDownloader.preferredLanguage = "";
		}
		// Separate streams only from 480p (or the target) up; else the best muxed one, alone.
		p = YoutubeDownloader.pickFormats(720, info(m("18", 360, 500), v("133", "avc1", 240, 30, "mp4", 200), a("140", "m4a", 129, null)));
		// 133 is 240p, below both 480 and the target 720, so the muxed 18 is taken with no audio
		// or third stream.
		assertArrayEquals(new String[]{"18", null, null}, new String[]{itag(p[0]), p[1], p[2]});
		// With the target at 240, the 240p video-only stream qualifies.
		assertEquals("133", itag(YoutubeDownloader.pickFormats(240, info(v("133", "avc1", 240, 30, "mp4", 200), a("140", "m4a", 129, null)))[0]));
		// Audio alone gives no video, so the result is null.
		assertNull(YoutubeDownloader.pickFormats(720, info(a("140", "m4a", 129, null))));
	}

	@Test
	public void raceFormatTiers() throws Exception {
		JSONObject ios = a("139", "m4a", 48, "en");
		// The c=IOS parameter marks 139 as coming from a special client.
		ios.put("url", ios.getString("url") + "&c=IOS");
		// 600 has a 16 kHz sample rate, which makes it a narrow-rate stream.
		JSONObject narrow = a("600", "webm", 40, "en").put("asr", 16000), plain = a("140", "m4a", 129, "en");
		// Direct audio only: the smallest, but below 32 kbps never, special clients and narrow rates last.
		JSONObject all = info(ios, a("599", "m4a", 31, "en"), narrow, plain);
		// 599 at 31 kbps is under the 32 kbps floor, and 139 and 600 are special or narrow, so
		// plain 140 wins despite its higher rate.
		FormatSelection s = FormatUtil.selectBestFormat(all);
		// Kind 1 is direct audio only.
		assertEquals(1, s.kind);
		assertEquals("140", id(s));
		// Verified because 140 states a language.
		assertTrue(s.verified);
		// With 140 excluded, 600 at 40 kbps is expected ahead of 139 at 48 kbps, and 599 stays
		// out.
		assertEquals("600", id(FormatUtil.selectFormatExcluding(all, plain)));
		// No language stated: the same tier, but worth less than a verified pick.
		FormatSelection unverified = FormatUtil.selectBestFormat(info(a("140", "m4a", 129, null)));
		assertFalse(unverified.verified);
		// cost() is lower for the verified pick, so it ranks first.
		assertTrue(s.cost() < unverified.cost());
		// Then HLS audio, then direct video with audio (the cheaper), then HLS video.
		JSONObject hlsAudio = a("233", "m4a", 0, "en").put("protocol", "m3u8_native");
		JSONObject hlsVideo = m("93", 360, 700).put("protocol", "m3u8_native");
		// HLS audio, kind 2, beats a direct muxed stream even at 1500 kbps.
		assertEquals(2, FormatUtil.selectBestFormat(info(m("22", 720, 1500), hlsAudio, hlsVideo)).kind);
		s = FormatUtil.selectBestFormat(info(m("22", 720, 1500), m("18", 360, 500), hlsVideo));
		assertEquals(3, s.kind);
		// The cheaper muxed stream wins: 18 at 500 over 22 at 1500.
		assertEquals("18", id(s));
		assertEquals(4, FormatUtil.selectBestFormat(info(hlsVideo)).kind);
		// A video-only format gives no route with audio, so nothing is chosen.
		assertNull(FormatUtil.selectBestFormat(info(v("137", "avc1", 1080, 30, "mp4", 4000))));
	}

	// An MP4 box: size, type, payload.
	static byte[] box(String type, byte[] payload) {
		// The size counts the 8-byte header: box("ftyp", new byte[8]) is 16 bytes, so ftyp plus a
		// 40-byte moov makes a 64-byte head.
		return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length).put(type.getBytes()).put(payload).array();
	}

	static byte[] sidx(int version, boolean nested, long earliest, long delta, int[][] refs) {
		// Full-box header with the version in the top byte and zero flags, then reference ID 1 and
		// timescale 1000; 36 + 12 per reference covers the larger version 1 layout.
		ByteBuffer b = ByteBuffer.allocate(36 + refs.length * 12).putInt(version << 24).putInt(1).putInt(1000);
		// Version 0 writes earliest time and first offset as 32-bit values, version 1 as 64-bit.
		if (version == 0)
			b.putInt((int) earliest).putInt((int) delta);
		else
			b.putLong(earliest).putLong(delta);
		// 16 reserved bits, then the reference count.
		b.putShort((short) 0).putShort((short) refs.length);
		for (int[] r : refs)
			b.putInt(r[0] | (nested ? 0x80000000 : 0)).putInt(r[1]).putInt(0x90000000);
		// Trims to what was written: three version 0 references give 24 + 36 = 60 bytes.
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	static byte[] concat(byte[]... parts) {
		// ByteArrayOutputStream.writeBytes(byte[]) needs Java 11 or later.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	@Test
	public void sidxIndex() throws Exception {
		byte[] head = concat(box("ftyp", new byte[8]), box("moov", new byte[40]));
		// Three segments of 5000, 6000 and 700 bytes lasting 2 s, 2 s and 1 s at timescale 1000.
		int[][] refs = {{5000, 2000}, {6000, 2000}, {700, 1000}};
		// Earliest time 500 and first offset 16.
		byte[] sidx = sidx(0, false, 500, 16, refs);
		byte[] file = concat(head, box("sidx", sidx), new byte[100]);
		SegmentIndex idx = CaptionStyles.Companion.parseSidxBox(file.length, file);
		// 64 + 8 + 60 = 132.
		int sidxEnd = head.length + 8 + sidx.length;
		assertEquals(1000, idx.timescale);
		assertEquals(500, idx.earliestTime);
		// headerLength is where the sidx box starts, right after ftyp and moov.
		assertEquals(head.length, idx.headerLength);
		// The first offset counts from the end of the sidx box: 132 + 16 = 148.
		assertEquals(sidxEnd + 16, idx.firstOffset);
		assertArrayEquals(new long[]{5000, 6000, 700}, idx.sizes);
		assertArrayEquals(new long[]{2000, 2000, 1000}, idx.durations);
		// Version 1 has 64-bit times and offsets.
		byte[] v1 = concat(head, box("sidx", sidx(1, false, 1L << 33, 0, refs)));
		// 2^33 does not fit in 32 bits, so reading it back shows the 64-bit path is taken.
		assertEquals(1L << 33, CaptionStyles.Companion.parseSidxBox(v1.length, v1).earliestTime);
		// A prefix that ends inside the sidx, or inside a box header, asks for more.
		assertEquals(sidxEnd, needed(() -> CaptionStyles.Companion.parseSidxBox(sidxEnd - 1, file)));
		// A 67-byte prefix stops inside the 8-byte header that starts at 64, so 72 is asked for
		// first.
		assertEquals(head.length + 8, needed(() -> CaptionStyles.Companion.parseSidxBox(head.length + 3, file)));
		// No index: a nested sidx, a sidx ahead of moov, fragments first, or no MP4 at all.
		byte[] nested = concat(head, box("sidx", sidx(0, true, 0, 0, refs)));
		// Nested references give no index.
		assertNull(CaptionStyles.Companion.parseSidxBox(nested.length, nested));
		byte[] early = concat(box("ftyp", new byte[8]), box("sidx", sidx), box("moov", new byte[40]));
		assertNull(CaptionStyles.Companion.parseSidxBox(early.length, early));
		byte[] frag = concat(head, box("moof", new byte[8]), box("sidx", sidx));
		assertNull(CaptionStyles.Companion.parseSidxBox(frag.length, frag));
		// 64 zero bytes hold no MP4 layout at all.
		assertNull(CaptionStyles.Companion.parseSidxBox(64, new byte[64]));
	}

	/**
	 * Returns NeedMore.needed; a parse that returns normally fails the test.
	 */
	static long needed(java.util.concurrent.Callable<?> p) throws Exception {
		try {
			p.call();
		} catch (DashRange.NeedMore more) {
			return more.needed;
		}
		throw new AssertionError("no NeedMore");
	}

	@Test
	public void webmCuesIndex() throws Exception {
		// 10 s of Opus with its cues ahead of the clusters, as the DASH WebM streams have them.
		File webm = new File(tmp.getRoot(), "a.webm");
		// A 10 s 440 Hz sine wave; -dash 1 with -cues_to_front 1 writes WebM with Cues before the
		// first Cluster.
		Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=f=440:d=10", "-c:a", "libopus",
				"-f", "webm", "-dash", "1", "-cues_to_front", "1", webm.getPath()).inheritIO().start();
		// ffmpeg must be on the PATH; a non-zero exit fails here before any parsing.
		assertEquals(0, ff.waitFor());
		byte[] b = Files.readAllBytes(webm.toPath());
		EbmlOffsets at = new EbmlOffsets();
		// The whole file is passed as both the available prefix and the total size.
		SegmentIndex idx = CaptionStyles.Companion.parseWebmIndex(b, b.length, b.length, at);
		assertEquals(1000, idx.timescale);
		// The first segment begins right where the header ends.
		assertEquals(idx.headerLength, idx.firstOffset);
		assertTrue(idx.sizes.length >= 2);
		// Every segment starts at a Cluster element, the last one runs to the end (10 s assumed).
		long off = idx.firstOffset;
		for (long size : idx.sizes) {
			// 0x1F43B675 is the Matroska Cluster ID.
			assertEquals(0x1F43B675, ByteBuffer.wrap(b, (int) off, 4).getInt());
			off += size;
		}
		// The sizes add up exactly to the file length.
		assertEquals(b.length, off);
		// 10000 at timescale 1000 is the 10 s the parser assumes for the last segment.
		assertEquals(10000, idx.durations[idx.sizes.length - 1]);
		// The fields a cut copy patches: the segment size after the Segment id, Cues and SeekHead.
		assertEquals(0x18538067, ByteBuffer.wrap(b, (int) at.segmentSizeOffset - 4, 4).getInt());
		// 0x1C53BB6B is the Cues ID and 0x114D9B74 the SeekHead ID.
		assertEquals(0x1C53BB6B, ByteBuffer.wrap(b, (int) at.cuesOffset, 4).getInt());
		assertEquals(0x114D9B74, ByteBuffer.wrap(b, (int) at.seekHeadOffset, 4).getInt());
		// A prefix that ends inside the Cues asks for the whole element and a little more.
		long cuesEnd = at.cuesOffset + at.cuesHeaderLength + at.cuesSize;
		// The Cues must end inside the header the parser reported.
		assertTrue(cuesEnd <= idx.headerLength);
		// A prefix one byte short of the Cues end asks for cuesEnd + 64.
		assertEquals(cuesEnd + 64, needed(() -> CaptionStyles.Companion.parseWebmIndex(b, (int) cuesEnd - 1, b.length, new EbmlOffsets())));
		// Zero bytes are no EBML, so no index is returned.
		assertNull(CaptionStyles.Companion.parseWebmIndex(new byte[64], 64, 64, new EbmlOffsets()));
	}

	@Test
	public void apiKeysAreStoredEncryptedWhereTheKeystoreWorks() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = AppPrefs.of(ctx);
		// Robolectric has no Android keystore: the key is kept plain, and read back.
		CaptionStyles.Companion.saveEncryptedPref(ctx, CaptionSupport.GROQ_KEY, "  gsk_plain ");
		// The value is stored trimmed: "  gsk_plain " becomes "gsk_plain".
		assertEquals("gsk_plain", prefs.getString(CaptionSupport.GROQ_KEY, null));
		// Without a keystore, no encrypted entry is written.
		assertFalse(prefs.contains("enc_" + CaptionSupport.GROQ_KEY));
		assertEquals("gsk_plain", CaptionSupport.getGroqKey(ctx));
		// Appended at the lowest priority; it offers only the AndroidKeyStore key store type and
		// AES key generation.
		Security.addProvider(new TestKeystore());
		try {
			// With a keystore the plain key moves to the encrypted entry on its first read.
			assertEquals("gsk_plain", CaptionSupport.getGroqKey(ctx));
			// The plain entry is removed once its encrypted copy is written.
			assertFalse(prefs.contains(CaptionSupport.GROQ_KEY));
			String enc = prefs.getString("enc_" + CaptionSupport.GROQ_KEY, "");
			// Decoding with flag 0 (Base64.DEFAULT) shows the stored bytes do not hold the plain
			// key.
			assertFalse(new String(android.util.Base64.decode(enc, 0)).contains("gsk_plain"));
			CaptionStyles.Companion.saveEncryptedPref(ctx, CaptionSupport.GEMINI_KEY, "AIzaSecret");
			assertEquals("AIzaSecret", CaptionSupport.getGeminiKey(ctx));
			// An empty value clears both entries.
			CaptionStyles.Companion.saveEncryptedPref(ctx, CaptionSupport.GEMINI_KEY, " ");
			// A blank value reads back as empty.
			assertEquals("", CaptionSupport.getGeminiKey(ctx));
			assertFalse(prefs.contains("enc_" + CaptionSupport.GEMINI_KEY) || prefs.contains(CaptionSupport.GEMINI_KEY));
		} finally {
			// Removed by name so later tests run without a keystore; keys stay in the static KEYS
			// map.
			Security.removeProvider("AndroidKeyStore");
		}
	}

	/** The platform keystore as the app uses it: AES keys generated under an alias and kept there. */
	public static final class TestKeystore extends Provider {
		/**
		 * Static and synchronized because Gen writes keys and Store reads them, and the security
		 * framework creates both by class name.
		 */
		static final Map<String, Key> KEYS = Collections.synchronizedMap(new HashMap<>());

		TestKeystore() {
			// This provider name is the one the test removes in its finally block.
			super("AndroidKeyStore", "1", "keystore for tests");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Gen.class.getName());
		}

		public static final class Gen extends KeyGeneratorSpi {
			String alias;

			@Override
			protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
				// Only a KeyGenParameterSpec is accepted; its alias names the key in KEYS.
				alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
			}

			@Override
			protected SecretKey engineGenerateKey() {
				// 32 random bytes give an AES-256 key.
				byte[] k = new byte[32];
				new SecureRandom().nextBytes(k);
				SecretKey key = new SecretKeySpec(k, "AES");
				// Kept under the alias from the last init, so Store can hand it back later.
				KEYS.put(alias, key);
				return key;
			}

			/**
			 * These inits leave alias as it was.
			 */
			@Override protected void engineInit(SecureRandom random) {}
			@Override protected void engineInit(int size, SecureRandom random) {}
		}

		public static final class Store extends KeyStoreSpi {
			@Override
			public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
				Key k = KEYS.get(alias);
				// Only secret-key entries exist; an unknown alias gives null.
				return k == null ? null : new KeyStore.SecretKeyEntry((SecretKey) k);
			}

			@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
			@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
			@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
			@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
			@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
			@Override public int engineSize() { return KEYS.size(); }
			@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
			/**
			 * Load and store do nothing, so keys live only in KEYS for the life of the JVM.
			 */
			@Override public void engineLoad(InputStream in, char[] password) {}
			@Override public void engineStore(OutputStream out, char[] password) {}
			/**
			 * No certificates are kept; the certificate calls return null or false.
			 */
			@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
			@Override public Certificate engineGetCertificate(String alias) { return null; }
			@Override public Date engineGetCreationDate(String alias) { return null; }
			@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
			@Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
			@Override public boolean engineIsCertificateEntry(String alias) { return false; }
			@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		}
	}
}
