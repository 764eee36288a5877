// Stand-in for FFmpegKitConfig: the font directories and family-name mapping become a fontconfig
// file that every later ffmpeg run reads, so libass finds fonts by the mapped names.
package com.antonkarpenko.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class FFmpegKitConfig {
	/** Path handed to ffmpeg as FONTCONFIG_FILE, or null before any font directory is set. */
	static volatile String fontConfigFile;

	private FFmpegKitConfig() {
	}

	/**
	 * Writes fonts.conf listing only these directories; each mapping entry renames a requested
	 * family (key) to the family a font file declares (value).
	 */
	public static void setFontDirectoryList(Context context, List<String> fontDirectoryList, Map<String, String> fontNameMapping) {
		File dir = new File(context.getCacheDir(), "fontconfig");
		dir.mkdirs();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n");
		for (String fontDir : fontDirectoryList) {
			xml.append("  <dir>").append(escape(fontDir)).append("</dir>\n");
		}
		xml.append("  <cachedir>").append(escape(new File(dir, "cache").getAbsolutePath())).append("</cachedir>\n");
		if (fontNameMapping != null) {
			for (Map.Entry<String, String> e : fontNameMapping.entrySet()) {
				xml.append("  <match target=\"pattern\">\n    <test qual=\"any\" name=\"family\"><string>")
						.append(escape(e.getKey())).append("</string></test>\n")
						.append("    <edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
						.append(escape(e.getValue())).append("</string></edit>\n  </match>\n");
			}
		}
		xml.append("</fontconfig>\n");
		File conf = new File(dir, "fonts.conf");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(conf), StandardCharsets.UTF_8)) {
			w.write(xml.toString());
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + conf, e);
		}
		fontConfigFile = conf.getAbsolutePath();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
