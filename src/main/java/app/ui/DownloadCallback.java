package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Receives yt-dlp's progress lines (percent, seconds left, the line). The base ignores them, as
 * the metadata runs do; the subclasses pass them on. kind says which run the lines come from.
 */
public class DownloadCallback implements Function3<Float, Long, String, Unit> {
	public final int kind;

	public DownloadCallback(int kind) {
		this.kind = kind;
	}

	@Override
	public Unit invoke(Float percent, Long etaSeconds, String line) {
		onLine(percent == null ? 0f : Math.max(0f, Math.min(100f, percent)) / 100f, line);
		return Unit.INSTANCE;
	}

	/** fraction runs from 0 to 1. */
	protected void onLine(float fraction, String line) {
	}
}
