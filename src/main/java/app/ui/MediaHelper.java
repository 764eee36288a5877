/*
 * Chooses a hardware H.264 encoder for a video size, and also serves as a multi-purpose callback.
 * findVideoEncoder scans the platform codec list on first use and keeps both the scanned list and
 * each per-size choice in EncoderCache, logging what it finds through AppLog. The other methods
 * resolve hosts while preferring IPv4, forward display results, wrap corner values and estimate
 * text widths. The five shared instances differ only in their kind value.
 */
package app.ui;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.unity3d.ads.adplayer.FullScreenWebViewDisplay;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaHelper implements TextWidthMeasure, ResultCallback, CornerMapper, HostResolver, EventHandler {
	public static final MediaHelper INSTANCE_13 = new MediaHelper(13);
	public static final MediaHelper INSTANCE_14 = new MediaHelper(14);
	public static final MediaHelper INSTANCE_15 = new MediaHelper(15);
	public static final MediaHelper INSTANCE_16 = new MediaHelper(16);
	public static final MediaHelper INSTANCE_17 = new MediaHelper(17);

	/**
	 * Returns the cached choice for this size when there is one. Otherwise it filters the scanned
	 * encoders for a usable hardware encoder and fills an EncoderChoice with its name, bitrate
	 * mode, profile, pixel format and limits, or with the reason none fit.
	 */
	public static EncoderChoice findVideoEncoder(final int width, final int height) {
		// Cache key packs width and height into one long
		final long cacheKey = (long) width << 20 | height;
		// For example, 1080x1920 gives 1080·2^20 OR 1920 = 1132464000. The low 20 bits hold the
		// height.
		final EncoderChoice cached = EncoderCache.choices.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		ArrayList encoders = EncoderCache.encoders;
		// A null list means no scan has run yet. Later calls reuse the stored list, even when it
		// is empty.
		if (encoders == null) {
			encoders = new ArrayList();
			try {
				MediaCodecInfo[] array;
				// REGULAR_CODECS limits the scan to codecs meant for normal use.
				for (int length = (array = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()).length, i = 0; i < length; ++i) {
					final MediaCodecInfo mediaCodecInfo = array[i];
					if (mediaCodecInfo.isEncoder()) {
						String avcType = null;
						// If several types match when case is ignored, the last match is kept.
						for (final String type : mediaCodecInfo.getSupportedTypes()) {
							if ("video/avc".equalsIgnoreCase(type)) {
								avcType = type;
							}
						}
						if (avcType == null) {
							continue;
						}
						// A failure while reading one codec drops only that codec; the scan goes
						// on.
						try {
							final MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(avcType);
							final String name = mediaCodecInfo.getName();
							final boolean software = HeaderUtils.isSoftwareCodec(mediaCodecInfo);
							final EncoderInfo encoder = new EncoderInfo();
							encoder.name = name;
							encoder.hardware = !software;
							final MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
							if (videoCapabilities != null) {
								// The video capabilities are kept for the later size and
								// frame-rate checks.
								encoder.videoCaps = new ValueHolder(videoCapabilities, 6);
								// The bitrate range is optional; failures keep the defaults
								try {
									// Bits per second are divided by 1000 to give kbps, so
									// 20000000 becomes 20000.
									encoder.maxBitrateKbps = (int)Math.min(Integer.MAX_VALUE, videoCapabilities.getBitrateRange().getUpper().intValue() / 1000L);
								}
								catch (final Throwable t) {
								}
								try {
									// The lower bound is also clamped so that it is never below 0.
									encoder.minBitrateKbps = (int)Math.max(0L, Math.min(Integer.MAX_VALUE, videoCapabilities.getBitrateRange().getLower().intValue() / 1000L));
								}
								catch (final Throwable t2) {
								}
							}
							final MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilitiesForType.getEncoderCapabilities();
							if (encoderCapabilities != null) {
								encoder.cbr = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
								encoder.vbr = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
								encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
							}
							final MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilitiesForType.profileLevels;
							if (profileLevels != null) {
								MediaCodecInfo.CodecProfileLevel[] array3;
								for (int length3 = (array3 = profileLevels).length, l = 0; l < length3; ++l) {
									final int profile = array3[l].profile;
									// Any profile other than High or Main is reported as Baseline.
									if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
										encoder.highProfile = true;
									}
									if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
										encoder.mainProfile = true;
									}
								}
							}
							final int[] colorFormats = capabilitiesForType.colorFormats;
							if (colorFormats != null) {
								int[] array4;
								for (int length4 = (array4 = colorFormats).length, n4 = 0; n4 < length4; ++n4) {
									final int colorFormat = array4[n4];
									// Only these three YUV 4:2:0 formats are recorded. An encoder
									// with none of them is rejected later.
									if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
										encoder.semiPlanar = true;
									}
									else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
										encoder.planar = true;
									}
									else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
										encoder.flexible = true;
									}
								}
							}
							// Support for qp-bounds is checked only on API 31 (S) and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								try {
									encoder.qpBounds = capabilitiesForType.isFeatureSupported("qp-bounds");
								}
								catch (final Throwable t5) {
								}
							}
							encoders.add(encoder);
						}
						catch (final Throwable t7) {
						}
					}
				}
			}
			catch (final Throwable t8) {
				// If the whole listing fails, the failure is logged and the encoders added before
				// it are kept.
				AppLog.addEntry("Encoder list could not be read: " + t8.getMessage(), true);
			}
			// The list is stored even when empty, so later calls skip the scan.
			EncoderCache.encoders = encoders;
			final StringBuilder sb = new StringBuilder("H.264 encoders on this phone: ");
			if (encoders.isEmpty()) {
				sb.append("none listed");
			}
			for (int index = 0; index < encoders.size(); ++index) {
				final EncoderInfo info = (EncoderInfo)encoders.get(index);
				// Each entry is the encoder's toString plus flags. For example, a CBR High-profile
				// encoder with maxBitrateKbps 20000 gets " CBR High max 20M", with the maximum
				// shown in whole megabits.
				sb.append((index == 0) ? "" : "; ").append(info).append(info.cbr ? " CBR" : "").append(info.vbr ? " VBR" : "").append(info.highProfile ? " High" : (info.mainProfile ? " Main" : " Baseline")).append((info.maxBitrateKbps > 0) ? (" max " + info.maxBitrateKbps / 1000 + "M") : "").append(info.qpBounds ? " QP-bounds" : "");
			}
			AppLog.addEntry(sb.toString(), false);
		}
		EncoderChoice choice;
		// An empty list means the scan found nothing or failed. In that case the else branch
		// reports the encoder as available.
		if (!encoders.isEmpty()) {
			choice = new EncoderChoice();
			EncoderInfo found = null;
			for (int index = 0; index < encoders.size(); ++index) {
				final EncoderInfo candidate = (EncoderInfo)encoders.get(index);
				if (candidate == null) {
					continue;
				}
				final String name = candidate.name;
				// Only named hardware encoders that are not on the exclusion list are considered.
				if (name == null || !candidate.hardware || EncoderCache.isExcluded(name)) {
					continue;
				}
				final String lowerCase = name.toLowerCase(Locale.US);
				// Secure, low-latency and tunneled variants are skipped by matching substrings of
				// the lower-cased name.
				if (lowerCase.contains(".secure") || lowerCase.contains("low_latency") || lowerCase.contains("lowlatency") || lowerCase.endsWith(".ull") || lowerCase.contains(".tunnel")) {
					continue;
				}
				final ValueHolder capsHolder = candidate.videoCaps;
				// An encoder without video capabilities skips every size check and is judged on
				// its colour formats alone.
				if (capsHolder != null) {
					final MediaCodecInfo.VideoCapabilities caps = (MediaCodecInfo.VideoCapabilities)capsHolder.value;
					try {
						if (!caps.isSizeSupported(width, height)) {
							continue;
						}
						// The size must also be encodable at 30 frames per second.
						if (!caps.areSizeAndRateSupported(width, height, 30.0)) {
							continue;
						}
					}
					catch (final Throwable t9) {
						continue;
					}
					// The size rounded up to multiples of 16 must be supported as well
					final ValueHolder alignedHolder = candidate.videoCaps;
					// For example, 1080x1920 becomes 1095 & ~15 = 1088 and 1935 & ~15 = 1920, so
					// 1088x1920 is checked too.
					final int alignedWidth = width + 15 & 0xFFFFFFF0;
					final int alignedHeight = height + 15 & 0xFFFFFFF0;
					final MediaCodecInfo.VideoCapabilities alignedCaps = (MediaCodecInfo.VideoCapabilities)alignedHolder.value;
					try {
						if (!alignedCaps.isSizeSupported(alignedWidth, alignedHeight) || !alignedCaps.areSizeAndRateSupported(alignedWidth, alignedHeight, 30.0)) {
							continue;
						}
					}
					catch (final Throwable t10) {
						continue;
					}
				}
				// The first candidate with a usable colour format is chosen, so the order of the
				// codec list decides between equal encoders.
				if (candidate.semiPlanar || candidate.planar || candidate.flexible) {
					found = candidate;
					break;
				}
			}
			// When no candidate fits, the choice is marked unavailable, uses planar yuv420p and
			// gives a reason.
			if (found == null) {
				choice.available = false;
				choice.bitrateMode = (choice.profile = null);
				choice.pixelFormat = "yuv420p";
				boolean anyHardware = false;
				for (int index = 0; index < encoders.size(); ++index) {
					final EncoderInfo other = (EncoderInfo)encoders.get(index);
					// This counts hardware encoders even if they failed the name or size filters,
					// and it selects which of the two reasons is reported.
					if (other != null && other.hardware && !EncoderCache.isExcluded(other.name)) {
						anyHardware = true;
					}
				}
				choice.detail = (anyHardware ? Texts.join("no hardware encoder here supports ", width, "x", height) : "no hardware H.264 encoder on this phone");
			}
			else {
				choice.available = true;
				choice.codecName = found.name;
				// CBR is preferred over VBR. If the encoder supports neither, the mode stays null.
				choice.bitrateMode = (found.cbr ? "cbr" : (found.vbr ? "vbr" : null));
				choice.profile = (found.highProfile ? "high" : (found.mainProfile ? "main" : null));
				// nv12 is used unless the encoder supports only planar input. Planar plus flexible
				// gives nv12, and planar alone gives yuv420p.
				choice.pixelFormat = ((found.semiPlanar || found.flexible || !found.planar) ? "nv12" : "yuv420p");
				choice.maxBitrateKbps = found.maxBitrateKbps;
				choice.minBitrateKbps = found.minBitrateKbps;
				choice.qpBounds = found.qpBounds;
				choice.detail = found.toString();
			}
		}
		else {
			// With no encoder information at all, the choice is marked available and carries only
			// a detail note.
			choice = new EncoderChoice();
			choice.available = true;
			choice.detail = "encoder list not read";
		}
		// Both outcomes are cached by size, so an unavailable size is not checked again.
		EncoderCache.choices.put(cacheKey, choice);
		AppLog.addEntry("Video encoder for " + width + "x" + height + ": " + choice.describe(), false);
		return choice;
	}

	public MediaHelper(int kind) {
		this.kind = kind;
	}

	public final int kind;

	/**
	 * Resolves every address for the host and returns only the IPv4 ones when there are any;
	 * otherwise it returns the full list.
	 */
	@Override
	public List resolveHost(String hostname) {
		try {
			NullChecks.requireParam(hostname, "hostname");
			List addresses;
			try {
				InetAddress[] allByName = InetAddress.getAllByName(hostname);
				NullChecks.requireValue(allByName, "getAllByName(hostname)");
				addresses = ArrayHelpers.toList(allByName);
			} catch (NullPointerException e) {
				UnknownHostException error = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
				error.initCause(e);
				throw error;
			}
			ArrayList ipv4Addresses = new ArrayList();
			for (InetAddress addr : (List<InetAddress>) addresses) {
				if (addr instanceof Inet4Address) {
					ipv4Addresses.add(addr);
				}
			}
			return ipv4Addresses.isEmpty() ? addresses : ipv4Addresses;
		} catch (Throwable error) {
			// Any throwable, including the UnknownHostException, is rethrown as it is, even though
			// resolveHost declares no checked exceptions.
			throw sneakyThrow(error);
		}
	}

	@Override
	public void showDisplay(Object display) {
		FullScreenWebViewDisplay.h((DisplayResult)display);
	}

	@Override
	public CornerValue wrapSource(CornerValue source) {
		if (source instanceof FixedCornerValue) {
			return new ClampedCornerValue(((FixedCornerValue)source).size);
		}
		return source;
	}

	@Override
	public float measureText(FontInfo font, String text, float size) {
		int i = 0;
		int baseChars = 0;
		while (i < text.length()) {
			if (!AssGenerator.isCombiningMark(text.charAt(i))) {
				++baseChars;
			}
			++i;
		}
		return baseChars * font.charWidth * size;
	}

	// Rethrows checked exceptions from a method that does not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
