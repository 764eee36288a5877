/*
 * Wraps another metadata loader callback so that the executor used for loading is shut down after
 * either outcome.
 */
package app.ui;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import java.util.concurrent.ThreadPoolExecutor;

/** Hands the emoji metadata load's outcome on, then stops the executor it was loaded on. */
public final class LoadCallback extends EmojiCompat.MetadataRepoLoaderCallback {
	public final EmojiCompat.MetadataRepoLoaderCallback target;
	public final ThreadPoolExecutor executor;

	public LoadCallback(EmojiCompat.MetadataRepoLoaderCallback target, ThreadPoolExecutor executor) {
		this.target = target;
		this.executor = executor;
	}

	@Override
	public void onLoaded(MetadataRepo repo) {
		try {
			target.onLoaded(repo);
		} finally {
			// Shutdown sits in finally so the executor stops even when the target throws; the
			// exception still propagates, and tasks already submitted may finish.
			executor.shutdown();
		}
	}

	@Override
	public void onFailed(Throwable error) {
		try {
			target.onFailed(error);
		} finally {
			executor.shutdown();
		}
	}
}
