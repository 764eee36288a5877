package app.ui;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Loads the emoji font from a font provider on its executor (DispatchRunnable 8 does the work and
 * reports to callback; a null callback means nobody waits any more).
 */
public final class FontLoader implements MetadataLoader {
	public final Object lock = new Object();
	public final Context context;
	public final FontRequest request;
	public final FontRequestEmojiCompatConfig.FontProviderHelper fontProviderHelper = new FontRequestEmojiCompatConfig.FontProviderHelper();
	public EmojiCompat.MetadataRepoLoaderCallback callback;
	public ThreadPoolExecutor executor;

	public FontLoader(Context context, FontRequest request) {
		this.context = context.getApplicationContext();
		this.request = request;
	}

	@Override
	public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
		ThreadPoolExecutor ex;
		synchronized (lock) {
			callback = loaderCallback;
			ex = executor;
		}
		if (ex == null) {
			loaderCallback.onFailed(new IllegalStateException("No executor to load the emoji font on"));
			return;
		}
		ex.execute(new DispatchRunnable(this, 8));
	}

	/** The first font the provider returns for the request. */
	public FontsContractCompat.FontInfo fetchFont() throws Exception {
		FontsContractCompat.FontFamilyResult result = fontProviderHelper.fetchFonts(context, request);
		if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
			throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
		}
		FontsContractCompat.FontInfo[] fonts = result.getFonts();
		if (fonts == null || fonts.length == 0) {
			throw new RuntimeException("fetchFonts failed (empty result)");
		}
		return fonts[0];
	}

	/** The load is over: the callback is dropped and the executor stops. */
	public void finish() {
		synchronized (lock) {
			callback = null;
			if (executor != null) executor.shutdown();
			executor = null;
		}
	}
}
