package app.ui;

import android.content.Context;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegKitConfig;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;
import com.draronia.shortsmaker.core.CancelToken;
import com.draronia.shortsmaker.core.MediaRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;

/** Runs FFmpeg commands and registers the caption fonts for them. */
public final class SharedUtils {
	/** Where the caption fonts were copied; the ass filter's fontsdir. Null before initialize. */
	public static volatile File fontDir;

	private SharedUtils() {
	}

	/**
	 * Runs one FFmpeg command and waits for it. With a duration above 0, progress gets the
	 * written fraction of it. The session id stays in canceller.sessionIds while it runs, and a
	 * cancel ends the run with CancelToken.Cancelled.
	 */
	public static void runFfmpeg(String[] args, double durationSec, DoubleConsumer progress, Canceller canceller) throws MediaRunner.Failed {
		canceller.throwIfCancelled();
		CountDownLatch done = new CountDownLatch(1);
		FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(args, s -> done.countDown(), null, stats -> {
			if (progress != null && durationSec > 0) {
				progress.accept(Math.max(0.0, Math.min(1.0, stats.getTime() / 1000.0 / durationSec)));
			}
		});
		long id = session.getSessionId();
		canceller.sessionIds.add(id);
		try {
			// Polls the flag, so a cancel from any thread ends the process within 0.1 s.
			while (!done.await(100L, TimeUnit.MILLISECONDS)) {
				if (canceller.cancelled) {
					FFmpegKit.cancel(id);
				}
			}
		} catch (InterruptedException e) {
			FFmpegKit.cancel(id);
			Thread.currentThread().interrupt();
			throw new CancelToken.Cancelled();
		} finally {
			canceller.sessionIds.remove(id);
		}
		ReturnCode rc = session.getReturnCode();
		if (ReturnCode.isCancel(rc) || canceller.cancelled) {
			throw new CancelToken.Cancelled();
		}
		if (!ReturnCode.isSuccess(rc)) {
			String log = String.valueOf(session.getAllLogsAsString()).trim();
			String last = log.substring(log.lastIndexOf('\n') + 1);
			throw new MediaRunner.Failed("FFmpeg failed (code " + rc + "): " + last, log.length() > 2000 ? log.substring(log.length() - 2000) : log);
		}
	}

	/**
	 * Copies the caption fonts out of assets/fonts/ and tells FFmpeg to resolve each ASS family
	 * name ("KL Anton", ...) to the family its file declares.
	 */
	public static void initialize(Context context) throws Exception {
		File dir = new File(context.getFilesDir(), "fonts");
		dir.mkdirs();
		HashMap<String, String> mapping = new HashMap<>();
		byte[] buf = new byte[65536];
		for (FontInfo font : FontRegistry.fonts) {
			File out = new File(dir, font.fileName);
			if (!out.exists() || out.length() == 0) {
				File tmp = new File(dir, font.fileName + ".tmp");
				try (InputStream in = context.getAssets().open("fonts/" + font.fileName);
						OutputStream os = new FileOutputStream(tmp)) {
					for (int n; (n = in.read(buf)) > 0; ) {
						os.write(buf, 0, n);
					}
				}
				tmp.renameTo(out);
			}
			String declared = familyName(out);
			if (declared != null && !declared.equals(font.family)) {
				mapping.put(font.family, declared);
			}
		}
		FFmpegKitConfig.setFontDirectoryList(context, Collections.singletonList(dir.getAbsolutePath()), mapping);
		fontDir = dir;
	}

	/**
	 * The family (name id 1) a TrueType or OpenType file declares, preferring the Windows English
	 * record; null if the file has no name table.
	 */
	static String familyName(File file) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			f.seek(4);
			int tables = f.readUnsignedShort();
			long nameTable = -1;
			for (int i = 0; i < tables; i++) {
				f.seek(12 + 16L * i);
				byte[] tag = new byte[4];
				f.readFully(tag);
				f.readInt();
				long offset = f.readInt() & 0xFFFFFFFFL;
				if ("name".equals(new String(tag, StandardCharsets.US_ASCII))) {
					nameTable = offset;
				}
			}
			if (nameTable < 0) {
				return null;
			}
			f.seek(nameTable + 2);
			int count = f.readUnsignedShort();
			long strings = nameTable + f.readUnsignedShort();
			String mac = null;
			for (int i = 0; i < count; i++) {
				f.seek(nameTable + 6 + 12L * i);
				int platform = f.readUnsignedShort();
				int encoding = f.readUnsignedShort();
				int language = f.readUnsignedShort();
				int nameId = f.readUnsignedShort();
				int length = f.readUnsignedShort();
				int offset = f.readUnsignedShort();
				if (nameId != 1) {
					continue;
				}
				byte[] raw = new byte[length];
				f.seek(strings + offset);
				f.readFully(raw);
				if (platform == 3 && language == 0x409) {
					return new String(raw, StandardCharsets.UTF_16BE);
				}
				if (platform == 1 && encoding == 0 && mac == null) {
					mac = new String(raw, StandardCharsets.ISO_8859_1);
				}
			}
			return mac;
		}
	}
}
