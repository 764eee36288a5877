package app.ui;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The device's H.264 encoders, read once, and the encoder chosen per output size. */
public final class EncoderCache {
	/** Keyed by width << 20 | height. */
	public static final Map<Long, EncoderChoice> choices = new ConcurrentHashMap<>();
	/** Null until the codec list has been read. */
	public static volatile ArrayList encoders;
	/** Encoders whose output failed to play; they are never picked again. */
	public static final Set<String> excluded = ConcurrentHashMap.newKeySet();

	private EncoderCache() {
	}

	public static boolean isExcluded(String name) {
		return name != null && excluded.contains(name);
	}
}
